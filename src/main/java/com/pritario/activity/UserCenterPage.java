/*
 * Drives the user-center dialog page. bindViews wires a close button, four entries that each open
 * another screen by name and finish this one, an agreement dialog and logout. onResume fetches the
 * profile from the server each time the page resumes and shows the nickname and thumbnail. It then
 * rewrites the locally saved user info with the fresh data, keeping the stored password. A loading
 * overlay from BaseActivity surrounds that request, so the host must be a BaseActivity.
 */
package com.pritario.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.QYSDK;
import com.pritario.bean.UserItem;
import com.pritario.common.BaseActivity;
import com.pritario.common.UserHistoryStore;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.util.CommonUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.ResourceUtils;
import com.pritario.util.VolleyManager;
import com.pritario.view.AgreementDialog;

import org.json.JSONObject;

public class UserCenterPage implements PageCallback{
    private Activity activity = null;
    private String urlParams = null;
    @Override
    public void init(Activity activity, String urlParams) {
        this.activity = activity;
        this.urlParams = urlParams;
        activity.setContentView(ResourceUtils.getLayoutId(activity, "activity_user_center"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the page is left through close, an entry or logout.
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
        // Close only finishes this page; no other screen is launched.
        activity.findViewById(ResourceUtils.getViewId(activity, "btn_close")).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            activity.finish();
          }
        });
        // Each of these entries launches its screen by name and finishes this page. The modify
        // pages come back by launching UserCenterActivity again, which refetches the profile in
        // onResume.
        activity.findViewById(ResourceUtils.getViewId(activity, "tv_modifyUserInfo")).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            CommonUtils.startMainActivity(activity, "ModifyUserInfoActivity");
            activity.finish();
          }
        });
        activity.findViewById(ResourceUtils.getViewId(activity, "tv_modifyPwd")).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            CommonUtils.startMainActivity(activity, "ModifyPwdActivity");
            activity.finish();
          }
        });
        activity.findViewById(ResourceUtils.getViewId(activity, "tv_bindMobile")).setOnClickListener(new OnClickListener(){

          @Override
          public void onClick(View v) {
            CommonUtils.startMainActivity(activity, "BindMobileActivity");
            activity.finish();
          }
        });
        activity.findViewById(ResourceUtils.getViewId(activity, "tv_idAuth")).setOnClickListener(new OnClickListener(){

          @Override
          public void onClick(View v) {
            CommonUtils.startMainActivity(activity, "IdAuthActivity");
            activity.finish();
          }
        });
        activity.findViewById(ResourceUtils.getViewId(activity, "tv_procotol")).setOnClickListener(new OnClickListener(){

          @Override
          public void onClick(View v) {
            // The agreement dialog opens over this page without finishing it.
            new AgreementDialog(activity).show();
          }
        });
        activity.findViewById(ResourceUtils.getViewId(activity, "btn_logout")).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // QYSDK.logout runs with this activity as its argument before the page finishes.
            QYSDK.logout(activity);
            activity.finish();
          }
        });
        // Window width is half of QYMainActivity.screenWidth, with the height wrapping content.
        activity.getWindow().setLayout((int)(QYMainActivity.screenWidth * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onResume() {
        // 加载数据
        if(CommonUtils.isNetworkAvailable(activity) == true){
          ((BaseActivity) activity).showLoading("正在获取用户资料，请稍后");
          // Create a new POST request
          HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, "https://api.example/user/user/getUserInfoApi?" + urlParams + CommonUtils.getUserQuery(activity),
              new Response.Listener<String>() {
                  @Override
                  public void onResponse(String response) {
                      // The overlay is hidden after this try block whether parsing succeeds or
                      // throws.
                      try{
                          JSONObject jsonRet= new JSONObject(response);
                          // Only code 1 updates the view; anything else toasts the server's msg.
                          if(jsonRet.optInt("code", 0)==1){
                            // If data is absent, userData is null and the next line throws into
                            // the outer catch, so the failure toast appears.
                            JSONObject userData = jsonRet.optJSONObject("data");
                            ((TextView) activity.findViewById(ResourceUtils.getViewId(activity, "tv_nickname"))).setText(userData.optString("nickname"));
                            // An exception from image loading is caught here, so it neither skips
                            // the save below nor shows the failure toast.
                            try {
                              // The thumb value is appended to the base host as a path.
                              VolleyManager.getInstance(activity).loadImage(((ImageView) activity.findViewById(ResourceUtils.getViewId(activity, "iv_thumb"))), "https://api.example/" + userData.optString("thumb"));
                            }catch (Exception e) {}
                            UserItem item = UserHistoryStore.getInstance(activity).getLatestUser();
                            // Saving needs an existing stored user because its password is reused.
                            // Without one, the fresh data is only displayed.
                            if (item!=null){
                              CommonUtils.saveUserInfo(activity, item.pwd, userData.toString());
                            }
                          } else{
                            Toast.makeText(activity, jsonRet.optString("msg"), Toast.LENGTH_SHORT).show();
                          }
                      } catch (Exception e) {
                          Toast.makeText(activity, "获取用户资料失败", Toast.LENGTH_SHORT).show();
                      }
                      ((BaseActivity) activity).hideLoading();
                  }
              },
              new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                      Toast.makeText(activity, "获取用户资料失败", Toast.LENGTH_SHORT).show();
                      ((BaseActivity) activity).hideLoading();
                  }
              }
          );
          // Add request to the request queue
          VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(stringRequest);
        } else{
                Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
        }
    }
}
