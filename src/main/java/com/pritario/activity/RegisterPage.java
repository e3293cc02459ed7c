/*
 * Drives an account-registration page. onResume asks the server for a random username and password
 * and fills both fields; the user may edit them, and the register button POSTs them. Two text
 * watchers keep the register button enabled only while both fields are non-blank. On a success
 * code the page calls saveScreenshot, reports the new user id through EventUtils and GDTAction,
 * then hands the password and returned user data to CommonUtils.saveUserAndRelaunch. A loading
 * overlay from BaseActivity wraps the register request and is hidden on every response path, so
 * the host activity must be a BaseActivity.
 */
package com.pritario.activity;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.common.BaseActivity;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.util.CommonUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.ResourceUtils;
import com.pritario.util.StringUtils;
import com.pritario.util.VolleyManager;
import com.qq.gdt.action.GDTAction;
import com.ss.android.common.lib.EventUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterPage implements PageCallback{
    private Activity activity = null;
    private String urlParams = null;
    private EditText userNameInput;
    private EditText passwordInput;
    /**
     * Held as a TextView because only its click handling and enabled state are used;
     * updateSubmitState toggles the enabled state.
     */
    private TextView registerButton;
    @Override
    public void init(Activity activity, String urlParams){
        this.activity = activity;
        this.urlParams = urlParams;
        activity.setContentView(ResourceUtils.getLayoutId(activity, "activity_register"));
    }

    @Override
    public void bindViews() {
        userNameInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_userAccount"));
        passwordInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_password"));
        registerButton = (TextView) activity.findViewById(ResourceUtils.getViewId(activity, "btn_register"));
        // Back returns to the fast-login screen by name and finishes this page.
        activity.findViewById(ResourceUtils.getViewId(activity, "btn_back")).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CommonUtils.startMainActivity(activity, "FastLoginActivity");
            activity.finish();
          }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Without network nothing is sent and the loading overlay is never shown.
            if(CommonUtils.isNetworkAvailable(activity) == true){
              ((BaseActivity) activity).showLoading("正在注册，请稍后");
              // Create a new POST request
              HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, "https://api.example/user/pub/accountpwdapi?" + urlParams,
                  new Response.Listener<String>() {
                      @Override
                      public void onResponse(String response) {
                          try{
                            JSONObject jsonRet= new JSONObject(response);
                            // Success needs an explicit code of 1; any other value toasts the
                            // server's msg.
                            if(jsonRet.optInt("code", 0)==1){
                                // Order on success: screenshot, then two registration events
                                // carrying data.id, then save and relaunch. If data is absent,
                                // optJSONObject gives null, the next event call throws, and the
                                // catch shows the failure toast instead.
                                CommonUtils.saveScreenshot(activity);
                                // onRegister id
                                EventUtils.setRegister(jsonRet.optJSONObject("data").optString("id"), true);
                                // onRegister 转化回调
                                JSONObject registerParams = new JSONObject();
                                // The conversion payload carries data.id as a string under value,
                                // with name set to userId.
                                registerParams.put("value", jsonRet.optJSONObject("data").optString("id"));
                                registerParams.put("name","userId");
                                GDTAction.logAction("REGISTER", registerParams);
                                // Passes the trimmed password from the field together with the
                                // whole data object serialized as JSON text.
                                CommonUtils.saveUserAndRelaunch(activity, passwordInput.getText().toString().trim(), jsonRet.optJSONObject("data").toString());
                            } else{
                                Toast.makeText(activity, jsonRet.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                          } catch (Exception e) {
                              // Covers non-JSON bodies and exceptions thrown by the calls above.
                              // Since hideLoading follows the catch, the overlay is still
                              // dismissed.
                              Toast.makeText(activity, "注册失败", Toast.LENGTH_SHORT).show();
                          }
                          ((BaseActivity) activity).hideLoading();
                      }
                  },
                  new Response.ErrorListener() {
                      @Override
                      public void onErrorResponse(VolleyError error) {
                          Toast.makeText(activity, "注册失败", Toast.LENGTH_SHORT).show();
                          ((BaseActivity) activity).hideLoading();
                      }
                  }
              ) {
                  @Override
                  protected Map<String, String> getParams() throws AuthFailureError {
                      Map<String, String> params = new HashMap<>();
                      params.put("username", userNameInput.getText().toString().trim());
                      params.put("password", passwordInput.getText().toString().trim());
                      // auto_reg is always sent as 1, alongside the trimmed username and password.
                      params.put("auto_reg", "1");
                      return params;
                  }
              };
              // Add request to the request queue
              VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(stringRequest);
            } else{
                    Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
            }
          }
        });
        // Both watchers re-check the button after every edit, including the setText calls in
        // onResume, so a fetched pair enables it without typing.
        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });
    }

    /**
     * Runs on every resume, so coming back to this page fetches a new random pair and overwrites
     * anything typed.
     */
    @Override
    public void onResume() {
        // 加载数据
        if(CommonUtils.isNetworkAvailable(activity) == true){
          // Create a new POST request
          HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, "https://api.example/user/pub/randuserpwdapi?" + urlParams,
              new Response.Listener<String>() {
                  @Override
                  public void onResponse(String response) {
                      try{
                        JSONObject jsonRet= new JSONObject(response);
                        // No code check is made here. username and password are read from the top
                        // level, and optString returns empty strings when they are missing, which
                        // clears both fields.
                        userNameInput.setText(jsonRet.optString("username"));
                        // Moves the cursor to the end of the filled text; the same is done for the
                        // password below.
                        userNameInput.setSelection(userNameInput.getText().toString().length());
                        passwordInput.setText(jsonRet.optString("password"));
                        passwordInput.setSelection(passwordInput.getText().toString().length());
                      } catch (Exception e) {
                          Toast.makeText(activity, "获取随机用户信息失败", Toast.LENGTH_SHORT).show();
                      }
                  }
              },
              new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                      Toast.makeText(activity, "获取随机用户信息失败", Toast.LENGTH_SHORT).show();
                  }
              }
          );
          // Add request to the request queue
          VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(stringRequest);
        } else{
                Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateSubmitState() {
        // Enabled only when neither field is blank according to StringUtils.isBlank; the text is
        // passed untrimmed.
        if (StringUtils.isBlank(userNameInput.getText().toString()) || StringUtils.isBlank(passwordInput.getText().toString())) {
            registerButton.setEnabled(false);
        } else {
            registerButton.setEnabled(true);
        }
    }
    // 事件监听接口实现
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //若返回按钮，则返回到FastLoginActivity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
              // Navigates to the fast-login screen and finishes, then returns false in every case,
              // so the key event is never reported as handled.
              CommonUtils.startMainActivity(activity, "FastLoginActivity");
              activity.finish();
          }
          return false;
    }

    @Override
    public void onDestroy() {
    }
}
