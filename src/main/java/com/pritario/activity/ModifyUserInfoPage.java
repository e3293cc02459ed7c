/*
 * Drives a nickname-edit dialog page using the same sequence as the other pages. init sets the
 * layout and stores the activity and query string, bindViews wires the nickname field and the back
 * and submit buttons, and onResume fills the id, username and nickname from the latest stored
 * user. Submit POSTs the trimmed nickname and, on a success code, returns to the user center. Only
 * the server receives the new nickname; the stored user record is not rewritten here.
 */
package com.pritario.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.bean.UserItem;
import com.pritario.common.UserHistoryStore;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.util.CommonUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.ResourceUtils;
import com.pritario.util.VolleyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyUserInfoPage implements PageCallback{
    private Activity activity = null;
    private String urlParams = null;
    /**
     * Bound in bindViews and filled in onResume, so onResume relies on bindViews having run first.
     */
    private EditText nicknameInput;
    @Override
    public void init(Activity activity, String urlParams) {
        this.activity = activity;
        this.urlParams = urlParams;
        activity.setContentView(ResourceUtils.getLayoutId(activity, "activity_modify_user_info"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the page is left only through the back button or a
        // successful save.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void bindViews() {
        nicknameInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_nickname"));
        activity.findViewById(ResourceUtils.getViewId(activity, "btn_back")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startMainActivity(activity, "UserCenterActivity");
                activity.finish();
            }
        });
        activity.findViewById(ResourceUtils.getViewId(activity, "btn_submit")).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Trimmed check, so a nickname of only spaces is rejected before any request is
                // made.
                if(TextUtils.isEmpty(nicknameInput.getText().toString().trim())){
                    Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without network nothing is sent; only a toast appears.
                if(CommonUtils.isNetworkAvailable(activity) == true){
                    // Create a new POST request
                    HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, "https://api.example//user/user/modifyapi?" + urlParams + CommonUtils.getUserQuery(activity),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try{
                                    JSONObject jsonRet= new JSONObject(response);
                                    // Only code 1 counts as success. A missing code defaults to 0
                                    // and shows the server's msg, which is an empty string if msg
                                    // is absent.
                                    if(jsonRet.optInt("code", 0)==1){
                                        Toast.makeText(activity, jsonRet.optString("msg"), Toast.LENGTH_SHORT).show();
                                        CommonUtils.startMainActivity(activity, "UserCenterActivity");
                                        activity.finish();
                                    } else{
                                        Toast.makeText(activity, jsonRet.optString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    // Reached when the response body is not valid JSON.
                                    Toast.makeText(activity, "修改个人资料失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(activity, "修改个人资料失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    ) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // The only form field is the trimmed nickname; the user identity comes
                            // from the query string.
                            Map<String, String> params = new HashMap<>();
                            params.put("nickname", nicknameInput.getText().toString().trim());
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
        // Window width is half of QYMainActivity.screenWidth and the height wraps content, as on
        // the other dialog pages.
        activity.getWindow().setLayout((int)(QYMainActivity.screenWidth * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onResume() {
        // 加载数据
        UserItem item = UserHistoryStore.getInstance(activity).getLatestUser();
        // With no stored user, the id, username and nickname keep whatever the layout defines.
        if (item!=null){
            ((TextView) activity.findViewById(ResourceUtils.getViewId(activity, "tv_idValue"))).setText(item.id);
            ((TextView) activity.findViewById(ResourceUtils.getViewId(activity, "tv_usernameValue"))).setText(item.username);
            nicknameInput.setText(item.nickname);
            // Puts the cursor after the last character, so typing appends to the current nickname.
            nicknameInput.setSelection(nicknameInput.getText().length());
        }
    }
}
