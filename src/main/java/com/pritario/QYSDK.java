/*
 * Static entry points a host game calls for setup, login, payment, logout and role reporting. init
 * stores the configured game id and package name in the "userInfo" preferences and reports the
 * outcome through the LoginManager callback. login first secures two permissions, then either
 * activates the device once, checks a saved session with the server, or opens a login page. Pay
 * hands the order to WebViewActivity, and logout clears the stored login state, then notifies
 * after a delay. The "userInfo" preferences are the shared state, so init has to run before login:
 * activation reads the game id and package written there and sets the isActive flag that later
 * logins check.
 */
package com.pritario;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.activity.WebViewActivity;
import com.pritario.bean.UserItem;
import com.pritario.common.UserHistoryStore;
import com.pritario.interfaceListener.PayCallback;
import com.pritario.interfaceListener.PermissionCallback;
import com.pritario.interfaceListener.UserCallback;
import com.pritario.login.LoginManager;
import com.pritario.login.PayManager;
import com.pritario.util.CommonUtils;
import com.pritario.util.DeviceUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.StringUtils;
import com.pritario.util.VolleyManager;
import com.ss.android.common.lib.EventUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QYSDK {
    /**
     * Holds the callback from the latest requestPermissions call; onRequestPermissionsResult
     * answers whichever callback was stored last, so it must be set before the host forwards a
     * result.
     */
    private static PermissionCallback permissionCallback;

    /**
     * 初始化
     */
    public static void init(final Context context, final UserCallback userCallback) {

        // The callback is registered before the config check so that both notifyInitSuccess and
        // notifyInitError below can reach it.
        LoginManager.getInstance().setCallback(userCallback);
        String gameid = CommonUtils.readSdkConfig(context, "gameid");
        // A blank or missing gameid in sdkConfig.ini counts as a failed init, and nothing is
        // written to preferences in that case.
        if (!StringUtils.isBlank(gameid)) {
            SharedPreferences.Editor spe = context.getSharedPreferences("userInfo", context.MODE_PRIVATE).edit();
            spe.putString("gameid", gameid);
            spe.putString("pkg", context.getPackageName());
            spe.apply();
            LoginManager.getInstance().notifyInitSuccess();
        } else {
            String msg = "gameid不能为空，请在sdkConfig.ini配置";
            Log.e("qysdk", msg);
            LoginManager.getInstance().notifyInitError(msg);
        }
    }

    /**
     * The host activity must forward its permission results here. Only request code 100, the code
     * requestPermissions uses, is handled. An empty grant array calls neither callback method.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    // permissions and grantResults are paired by index; for example, with
                    // READ_PHONE_STATE granted and WRITE_EXTERNAL_STORAGE denied, the denied list
                    // holds only the storage permission.
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        permissionCallback.onPermissionsGranted();
                    } else {
                        permissionCallback.onPermissionsDenied(deniedPermissions);
                    }
                }
                break;
            default:
        }
    }

    /**
     * 登陆
     */
    public static void login(final Activity activity) {
        // Every login path runs only once both permissions are granted; if both are already held,
        // no dialog shows and onPermissionsGranted runs at once.
        requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                SharedPreferences sp = activity.getSharedPreferences("userInfo", activity.MODE_PRIVATE);
                // 检测激活状态,如果没有激活先进行激活
                if (!sp.getBoolean("isActive", false)) {
                    // These are the values init wrote; if init has not stored them, both read as
                    // empty strings and go into the activation request as they are.
                    String gameid = sp.getString("gameid", "");
                    String pkg = sp.getString("pkg", "");
                    activate(activity, sp, gameid, pkg);
                } else {
                    UserItem userItem = UserHistoryStore.getInstance(activity).getLatestUser();
                    // 取出最新登录用户信息及登陆状态，如果是登陆状态,检查用户最新登录状态
                    if (userItem != null && UserHistoryStore.getInstance(activity).isLoggedIn()) {
                        if (CommonUtils.isNetworkAvailable(activity)) {
                            // Username and logflag are URL-encoded and sent with the SDK
                            // parameters, so the server can confirm that the stored session is
                            // still valid.
                            HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.GET, "https://api.example//user/pub/chkflagapi?username=" + Uri.encode(userItem.username) + "&logflag=" + Uri.encode(userItem.logflag) + "&" + CommonUtils.getSdkParams(activity),
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            handleLoginStatus(response);
                                        }

                                        public void handleLoginStatus(String response) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                int code = jsonObject.optInt("code", 0);
                                                // Code 1 tells the game of the login directly
                                                // without showing a page; any other code, including
                                                // a missing one that defaults to 0, opens the full
                                                // login page.
                                                if (code == 1) {
                                                    CommonUtils.notifyUserLogin(activity);
                                                } else {
                                                    CommonUtils.startMainActivity(activity, "LoginActivity");
                                                }
                                            } catch (Exception e) {
                                                // A reply that cannot be parsed as JSON shows the
                                                // same toast as a failed request, and no page opens.
                                                Toast.makeText(activity, "获取登录状态失败，网络错误", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(activity, "获取登录状态失败，网络错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                            VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(stringRequest);

                        } else {
                            // When offline, only a toast shows; no page opens and no callback
                            // fires, so the user has to call login again.
                            Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Reached when there is no stored user or the stored user is logged out.
                        CommonUtils.startMainActivity(activity, "FastLoginActivity");
                    }
                }
            }

            @Override
            public void onPermissionsDenied(List<String> deniedPermissions) {
                Toast.makeText(activity, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
                // 跳转到系统设置权限页面，或者直接关闭页面，不让他继续访问
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                // The calling activity is finished after the settings screen is launched, so the
                // host screen closes.
                activity.finish();
            }
        });
    }

    /**
     * 支付
     */
    public static void Pay(Context context, String fee, String goods, String sid, String attach, PayCallback payCallback) {
        // PayManager keeps the callback for the payment pages to report through; a later Pay call
        // replaces it.
        PayManager.getInstance().setCallback(payCallback);
        Intent intent = new Intent(context, WebViewActivity.class);
        // Type 2 makes WebViewActivity use its centred dialog layout and load the payment page
        // with these four extras.
        intent.putExtra("type", 2);
        intent.putExtra("fee", fee);
        intent.putExtra("goods", goods);
        intent.putExtra("sid", sid);
        intent.putExtra("attach", attach);
        context.startActivity(intent);
    }

    /**
     * 注销
     */
    public static void logout(final Context context) {
        // The login state is cleared at once. The notification and the optional login page follow
        // 200 ms later on a Handler built on the calling thread, so that thread needs a Looper,
        // such as the main thread.
        UserHistoryStore.getInstance(context).setLoginState(false);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                LoginManager.getInstance().notifyLogoutSuccess();
                SharedPreferences sp = context.getSharedPreferences("userInfo", context.MODE_PRIVATE);
                // Defaults to true, so the login page opens after logout unless
                // setLogoutWithLoginPage stored false.
                boolean isLogoutWithLoginPageActiveLogout = sp.getBoolean("isLogoutWithLoginPageActiveLogout", true);
                if (isLogoutWithLoginPageActiveLogout) {
                    CommonUtils.startMainActivity(context, "LoginActivity");
                }
            }
        }, 200);
    }

    /**
     * One-time device registration. Any reply that parses as JSON marks the device active, stores
     * its chid and opens the fast login page; the reply's content is not checked. Every failure
     * only shows a toast and leaves isActive false, so the next login tries again.
     */
    private static void activate(final Context context, final SharedPreferences sp, final String gameid, final String pkg) {
        try {
            String imeiQuery = "";
            // A failed IMEI lookup leaves the query part empty, and activation still proceeds
            // without it.
            try {
                imeiQuery = DeviceUtils.getImeiQuery(context);
            } catch (Exception e) {
            }
            // Only the device model is URL-encoded here. The sdkver value is the double 1.3, which
            // concatenates as "&sdkver=1.3".
            HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.GET,
                    "https://api.example/app/repact?rfapp=1&inm=1&gameid=" + gameid + "&cid=0&exmodel=" + Uri.encode(Build.MODEL) + "&androidid=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "&pkg=" + pkg + "&version=" + CommonUtils.getAppVersionName(context) + imeiQuery + "&sdkver=" + 1.3,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            handleActivateResponse(response);
                        }

                        public void handleActivateResponse(String response) {
                            try {
                                final JSONObject jsonObject = new JSONObject(response);
                                SharedPreferences.Editor spe = sp.edit();
                                spe.putBoolean("isActive", true);
                                spe.putString("chid", jsonObject.optString("chid"));
                                spe.apply();
                                CommonUtils.startMainActivity(context, "FastLoginActivity");
                            } catch (Exception e) {
                                Toast.makeText(context, "激活失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "激活失败", Toast.LENGTH_SHORT).show();
                }
            });
            VolleyManager.getInstance(context.getApplicationContext()).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            // Catches failures while building or queueing the request, as opposed to the network
            // errors handled by the listener above.
            Toast.makeText(context, "激活失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends nothing when no user info is stored. The stored user JSON supplies uid, chid and
     * registration time, and the game id comes from preferences. The reply and any errors are
     * ignored.
     */
    public static void loginReport(final Context context, String serverId, String roleId, String roleName) {
        SharedPreferences sp = context.getSharedPreferences("userInfo", context.MODE_PRIVATE);
        String user = UserHistoryStore.getInstance(context).getLatestUserInfo();
        if (user == null || user.equals("")) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(user);
            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("uid", jsonObject.optString("id"));
            dataJsonObject.put("sid", serverId);
            dataJsonObject.put("roleid", roleId);
            dataJsonObject.put("rolename", roleName);
            dataJsonObject.put("gid", sp.getString("gameid", ""));
            dataJsonObject.put("chid", jsonObject.optString("chid"));
            dataJsonObject.put("regtime", jsonObject.optString("instime"));
            // The whole data object travels URL-encoded as a single query value.
            HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.GET,
                    "https://api.example/report?appv=1.0&counter=login&data=" + Uri.encode(dataJsonObject.toString()),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            handleLoginReportResponse(response);
                        }

                        public void handleLoginReportResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            VolleyManager.getInstance(context.getApplicationContext()).addToRequestQueue(stringRequest);
            // Recorded only when building the JSON and queueing the request did not throw.
            EventUtils.setLogin("游戏账号", true);
        } catch (Exception e) {
        }
    }

    /**
     * Stores two flags; only isLogoutWithLoginPageActiveLogout is read in this file, by logout.
     */
    public static void setLogoutWithLoginPage(Context context, boolean isLogoutWithLoginPageFloatView, boolean isLogoutWithLoginPageActiveLogout) {
        SharedPreferences sp = context.getSharedPreferences("userInfo", context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("isLogoutWithLoginPageFloatView", isLogoutWithLoginPageFloatView);
        spe.putBoolean("isLogoutWithLoginPageActiveLogout", isLogoutWithLoginPageActiveLogout);
        spe.apply();
    }

    /**
     * The callback is stored first so that onRequestPermissionsResult can find it. Only
     * permissions not yet held are requested, under request code 100; when none are missing, the
     * callback runs synchronously.
     */
    private static void requestPermissions(Activity activity, String[] permissions, PermissionCallback permissionCallback) {
        QYSDK.permissionCallback = permissionCallback;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), 100);
        } else {
            QYSDK.permissionCallback.onPermissionsGranted();
        }
    }

}
