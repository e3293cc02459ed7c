/*
 * Offers one-tap registration by SMS, plus links to the agreement, the login page and the normal
 * register page. The one-tap path is a chain of callbacks. A lookup returns a gateway list and an
 * id. Phone-state and SMS permissions are requested. sendGatewaySms sends the id. A CountDownTimer
 * then polls with that id. The first usable poll reply sets registered and stops the timer, then
 * either posts the registration or opens the register page. Without such a reply within 6 seconds,
 * the register page opens. countDownTimer and registered are shared by these callbacks and
 * onDestroy.
 */
package com.pritario.activity;

import android.Manifest;
import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.common.BaseActivity;
import com.pritario.common.UserHistoryStore;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.interfaceListener.PermissionCallback;
import com.pritario.util.CommonUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.ResourceUtils;
import com.pritario.util.StringUtils;
import com.pritario.util.VolleyManager;
import com.pritario.view.AgreementDialog;
import com.qq.gdt.action.GDTAction;
import com.ss.android.common.lib.EventUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FastLoginView implements PageCallback {
    private Activity activity = null;
    private String queryString = null;
    /**
     * Set once permissions are granted. onTick cancels it after the first usable reply, and
     * onDestroy cancels it on teardown.
     */
    private CountDownTimer countDownTimer;
    /**
     * Keeps more than one poll reply from starting registration. Polls go out every half second,
     * so several can be in flight when the first usable one arrives.
     */
    private boolean registered = false;

    @Override
    public void init(Activity activity, String queryString) {
        this.activity = activity;
        this.queryString = queryString;
        activity.setContentView(ResourceUtils.getLayoutId(activity, "activity_fast_login"));
    }

    @Override
    public void bindViews() {
        // One-tap entry. The loading overlay shown here is hidden on each failure of the lookup or
        // poll, on denied permissions, after the first usable poll reply, or when polling times
        // out without one.
        activity.findViewById(ResourceUtils.getViewId(activity, "lin_fastEnter")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtils.isNetworkAvailable(activity))
                    Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
                else {
                    ((BaseActivity) activity).showLoading("正在进入游戏，请稍后");
                    // Lookup request whose JSON supplies gateway, a comma-separated list, and res,
                    // the id sent by SMS and later used to poll.
                    HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, "https://portal.example/user/pub/vernumapi?" + queryString, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                // Final so the permission and timer callbacks below can read
                                // gateway and res.
                                final JSONObject json = new JSONObject(s);
                                ((BaseActivity) activity).requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, new PermissionCallback() {
                                    @Override
                                    public void onPermissionsGranted() {
                                        // The SMS is sent before polling starts. If it cannot be
                                        // sent, the polls find nothing and onFinish opens the
                                        // register page.
                                        sendGatewaySms(json.optString("gateway"), json.optString("res"));
                                        // Polls the server until the sent SMS has been verified
                                        countDownTimer = new CountDownTimer(6000, 500) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                Log.i("result", "millisUntilFinished:" + millisUntilFinished);
                                                // Each tick, including the one fired when start() is
                                                // called, sends a new poll with id set to res. With
                                                // 6000 ms and a 500 ms interval this is about a
                                                // dozen polls, and their replies may arrive after
                                                // later ticks have fired.
                                                HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, "https://portal.example/user/pub/vernumapi?" + queryString + "&id=" + json.optString("res"), new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String s) {
                                                        try {
                                                            // A blank reply, or one without res, means the
                                                            // number is not verified yet. The tick then does
                                                            // nothing, and the next poll tries again.
                                                            if (!StringUtils.isBlank(s)) {
                                                                JSONObject result = new JSONObject(s);
                                                                if (!StringUtils.isBlank(result.optString("res")) && !registered) {
                                                                    Log.i("result", "Entry");
                                                                    // Cancelling stops further ticks and onFinish, but
                                                                    // replies already in flight still arrive, which is
                                                                    // why registered is checked and set here.
                                                                    countDownTimer.cancel();
                                                                    registered = true;
                                                                    // A usable reply with any code other than 1 sends
                                                                    // the user to the normal register page instead.
                                                                    if (result.optInt("code") == 1) {
                                                                        // Fallback password: the hex form of a random long,
                                                                        // at most 16 characters, since a negative long gives
                                                                        // exactly 16 hex digits. It is sent with the
                                                                        // registration and kept if the server returns none.
                                                                        final String password = Long.toHexString(new SecureRandom().nextLong());
                                                                        // Registers with these form fields: username set to
                                                                        // the number from the poll reply (res), the
                                                                        // generated password, the sms value from the same
                                                                        // reply, and type 1.
                                                                        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "https://portal.example/user/pub/mobilesmsapi?" + queryString, new Response.Listener<String>() {
                                                                            @Override
                                                                            public void onResponse(String s) {
                                                                                try {
                                                                                    // This json is the registration reply and shadows
                                                                                    // the lookup reply captured above.
                                                                                    JSONObject json = new JSONObject(s);
                                                                                    if (json.optInt("code", 0) == 1) {
                                                                                        // On success, reports the new user id to the two
                                                                                        // analytics SDKs before saving. optJSONObject
                                                                                        // returns null when data is missing, which throws
                                                                                        // here and lands in the catch below.
                                                                                        EventUtils.setRegister(json.optJSONObject("data").optString("id"), true);

                                                                                        JSONObject params = new JSONObject();
                                                                                        params.put("value", json.optJSONObject("data").optString("id"));
                                                                                        params.put("name", "userId");
                                                                                        GDTAction.logAction("REGISTER", params);

                                                                                        // A password returned by the server wins; the
                                                                                        // locally generated one is used only when that field
                                                                                        // is empty.
                                                                                        String userPassword = json.optJSONObject("data").optString("password");
                                                                                        if(TextUtils.isEmpty(userPassword)){
                                                                                            userPassword = password;
                                                                                        }
                                                                                        // Hands the chosen password and the whole data
                                                                                        // object to CommonUtils.saveUserAndRelaunch.
                                                                                        CommonUtils.saveUserAndRelaunch(activity, userPassword, json.optJSONObject("data").toString());
                                                                                    } else
                                                                                        Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
                                                                                } catch (Exception e) {
                                                                                    Toast.makeText(activity, "注册失败，网络错误", Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            }
                                                                        }, new Response.ErrorListener() {
                                                                            @Override
                                                                            public void onErrorResponse(VolleyError volleyError) {
                                                                                Toast.makeText(activity, "注册失败，网络错误", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }) {
                                                                            @Override
                                                                            protected Map<String, String> getParams() throws AuthFailureError {
                                                                                Map<String, String> params = new HashMap<String, String>();
                                                                                params.put("username", result.optString("res"));
                                                                                params.put("password", password);
                                                                                params.put("sms", result.optString("sms"));
                                                                                params.put("type", "1");
                                                                                return params;
                                                                            }
                                                                        };
                                                                        VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(request);
                                                                    } else {
                                                                        CommonUtils.startMainActivity(activity, "RegisterActivity");
                                                                        activity.finish();
                                                                    }
                                                                    ((BaseActivity) activity).hideLoading();
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            Toast.makeText(activity, "注册失败，网络错误", Toast.LENGTH_SHORT).show();
                                                            ((BaseActivity) activity).hideLoading();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError volleyError) {
                                                        Toast.makeText(activity, "注册失败，网络错误", Toast.LENGTH_SHORT).show();
                                                        ((BaseActivity) activity).hideLoading();
                                                    }
                                                });
                                                VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(request);
                                            }

                                            @Override
                                            public void onFinish() {
                                                // Runs only if the timer ran the full 6 seconds,
                                                // since cancel keeps onFinish from firing. A false
                                                // registered means no poll reply carried res, so the
                                                // register page opens.
                                                if (!registered) {
                                                    ((BaseActivity) activity).hideLoading();
                                                    CommonUtils.startMainActivity(activity, "RegisterActivity");
                                                    activity.finish();
                                                }
                                            }
                                        }.start();
                                    }

                                    // Denial only hides the overlay and leaves the user on this
                                    // page to try again or pick another option.
                                    @Override
                                    public void onPermissionsDenied(List<String> deniedPermissions) {
                                        ((BaseActivity) activity).hideLoading();
                                    }
                                });
                            } catch (Exception e) {
                                // Reached when the lookup reply is not valid JSON.
                                Toast.makeText(activity, "注册失败，网络错误", Toast.LENGTH_SHORT).show();
                                ((BaseActivity) activity).hideLoading();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(activity, "注册失败，网络错误", Toast.LENGTH_SHORT).show();
                            ((BaseActivity) activity).hideLoading();
                        }
                    });
                    VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(request);
                }
            }
        });
        // Shows the user agreement in a dialog without leaving the page.
        activity.findViewById(ResourceUtils.getViewId(activity, "tv_procotol")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new AgreementDialog(activity).show();
            }
        });
        // The login and register buttons switch to those pages and finish this one.
        activity.findViewById(ResourceUtils.getViewId(activity, "btn_login")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.startMainActivity(activity, "LoginActivity");
                activity.finish();
            }
        });
        activity.findViewById(ResourceUtils.getViewId(activity, "btn_register")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.startMainActivity(activity, "RegisterActivity");
                activity.finish();
            }
        });
    }

    @Override
    public void onResume() {

    }

    // Sends the code by SMS to the gateway that matches the 1-based operator index
    private void sendGatewaySms(String gateway, String res) {
        // getOperatorType is used as a 1-based index into the gateway list, and a value of 0 or
        // less sends nothing. For example, gateway "a,b,c" with operator 2 sends to b.
        int operator = CommonUtils.getOperatorType(activity);
        if (operator > 0 && !TextUtils.isEmpty(gateway)) {
            String[] gateways = gateway.split(",");
            if (gateways != null && gateways.length > 0) {
                try {
                    // An operator index past the end of the list, such as 3 with two gateways,
                    // throws here. That exception is caught with any sending failure, so no SMS
                    // goes out and the flow continues to polling.
                    CommonUtils.sendSms(gateways[operator - 1], res);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while UserHistoryStore has no latest user info. A user with no
        // saved account cannot back out, and with a saved user the key is passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK && StringUtils.isBlank(UserHistoryStore.getInstance(activity).getLatestUserInfo()))
            return true;
        else
            return false;
    }

    @Override
    public void onDestroy() {
        // Stops polling when the page is destroyed, so no more ticks send requests or start
        // activities.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
}
