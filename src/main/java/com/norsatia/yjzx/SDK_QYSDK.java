/*
 * Adapts QYSDK to the SDK_Interface contract: it forwards init, login, logout, payment and role
 * reports to QYSDK and relays each outcome through MainActivity.DoCallBack as a tag, success flag
 * and payload. onCreate must run first, because it copies MainActivity's static activity and
 * context into the fields the other methods use, and it starts init. The init callback sets
 * iniStatus. A Login made before init succeeded is remembered in isReqLoginFail and replayed on
 * onInitSuccess. Login success shows the floating logo menu, logout hides it, and onDestroy
 * disposes of it.
 */
package com.norsatia.yjzx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pritario.QYSDK;
import com.pritario.bean.PayResultItem;
import com.pritario.floatmenu.FloatLogoMenu;
import com.pritario.interfaceListener.PayCallback;
import com.pritario.interfaceListener.UserCallback;
import com.qq.gdt.action.GDTAction;
import com.ss.android.common.applog.TeaAgent;

import org.json.JSONObject;

/**
 * 奇遥SDK适配
 */
public class SDK_QYSDK implements SDK_Interface {

    /**
     * Null until onCreate copies it from MainActivity.
     */
    private MainActivity mMainActivity = null;
    private Context mMainContext;
    private Activity mActivity = null;

    private int iniStatus = 0;//0-未开始 1-初始化成功  2-初始化失败
    /**
     * Set when Login arrives before iniStatus is 1, so onInitSuccess can replay it; cleared when a
     * login is actually sent.
     */
    private boolean isReqLoginFail = false;

    //奇遥悬浮按钮
    private FloatLogoMenu mFloatMenu;

    public SDK_QYSDK() {
        ToolActivity.Logger("Create Instance SDK_QYSDK");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mMainActivity = MainActivity.mMainActivity;
        mMainContext = MainActivity.mContext;
        mActivity = MainActivity.mActivity;

        // iniStatus stays 0 until userInfoCallback reports the init result.
        QYSDK.init(mMainActivity, userInfoCallback);
        QYSDK.setLogoutWithLoginPage(mMainContext, false, false);
    }

    @Override
    public void onStop() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onBackPressed() {
        ToolActivity.Logger("onBackPressed");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        QYSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ToolActivity.Logger("onRequestPermissionsResult");
    }

    //接口函数
    public void Pay(String jsonStr) {

        try {
            // All five keys are required: a missing key makes getString throw, which skips the
            // payment and sends DoCallBack("error", false, ...). json_id is only logged.
            JSONObject res = new JSONObject(jsonStr);

            String id = res.getString("json_id");
            String rmb = res.getString("json_rmb");
            String shop_name = res.getString("json_shop_name");
            String sid = res.getString("json_sid");
            String attach = res.getString("json_attach");

            QYSDK.Pay(mMainContext, rmb, shop_name, sid,attach, payCallback);
            String logStr = String.format("请求支付：玩家账号id=%s,支付金额=%s,商品名称=%s,区服id=%s,关联参数=%s", id, rmb, shop_name, sid,attach);
            ToolActivity.Logger(logStr);

        } catch (Exception e) {
            ToolActivity.Logger(String.format("请求支付失败：%s",e.toString()));
            mMainActivity.DoCallBack("error", false, e.toString());
        }
    }

    /**
     * Success reports tag "Pay" with payResult.toString(), and a null result reports nothing.
     * Errors report tag "Error" with the SDK message.
     */
    private PayCallback payCallback = new PayCallback() {
        @Override
        public void onSuccess(PayResultItem payResult) {
            if (payResult != null) {
                ToolActivity.Logger("paySuccess");
                if(mMainActivity!=null) mMainActivity.DoCallBack("Pay", true, payResult.toString());
            }
        }

        @Override
        public void onError(String msg) {
            ToolActivity.Logger(String.format("payError: %s", msg));
            if(mMainActivity!=null) mMainActivity.DoCallBack("Error", false, msg);
        }
    };

    public void DoInit() {
        // Example: after onInitError, iniStatus 2 yields DoCallBack("DoInit", false, "2"). While
        // init is pending the flag is also false, so the payload tells pending ("0") from failed
        // ("2").
        mMainActivity.DoCallBack("DoInit", iniStatus == 1, String.valueOf(iniStatus));
    }

    public void Login(String str) {
        // Any other status, pending or failed, only records the request for onInitSuccess to
        // replay.
        if (iniStatus == 1) {
            isReqLoginFail = false;
            if (mMainContext != null) {
                QYSDK.login(mMainActivity);
            }
            ToolActivity.Logger("请求登陆");
        } else {
            isReqLoginFail = true;
        }
    }

    public void Logout(String str) {
        // Runs on mActivity's UI thread; the result arrives later in onLogoutSuccess.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMainContext != null) {
                    QYSDK.logout(mMainContext);
                }
                ToolActivity.Logger("请求退出");
            }
        });
    }

    @Override
    //上传用户数据
    public String UploadUserData(String jsonStr) {

        // A missing type key returns the exception text. Known and unknown types both return "",
        // because report fields are read later on the UI thread and their errors surface through
        // DoCallBack.
        try {
            final JSONObject item = new JSONObject(jsonStr);
            final String type = item.getString("type");

            switch (type) {
                case "loginReport":
                    loginReport(item);
                    return "";
                case "registerReport":
                    registerReport(item);
                    return "";
                default:
                    return "";
            }
        }catch (Exception e){
            return e.toString();
        }
    }

    @Override
    public String GetDownLoadState(String str) {
        return "false";
    }
    @Override
    public void SetUserListener() {

    }
    @Override
    public String ExecCmd(String code, String jsonstr) {
        return null;
    }


    private void loginReport(final JSONObject messageJson) {
        // A missing sid, roleid or rolename is reported as DoCallBack("Error", false, ...), not
        // returned to UploadUserData.
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String sid = messageJson.getString("sid");
                    String roleid = messageJson.getString("roleid");
                    String rolename = messageJson.getString("rolename");
                    if (mMainContext != null) {
                        QYSDK.loginReport(mMainContext, sid, roleid, rolename);
                    }
                    ToolActivity.Logger(String.format("请求登陆上报,sid=%s,roleid=%s,rolename=%s", sid, roleid, rolename));
                } catch (Exception e) {
                    e.printStackTrace();
                    mMainActivity.DoCallBack("Error", false, e.toString());
                }
            }
        });
    }

    private void registerReport(final JSONObject messageJson) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Register reports only read and log sid; nothing is sent to QYSDK.
                    String sid = messageJson.getString("sid");
                    ToolActivity.Logger(String.format("请求注册上报,sid=%s", sid));
                } catch (Exception e) {
                    e.printStackTrace();
                    mMainActivity.DoCallBack("Error", false, e.toString());
                }
            }
        });
    }

    /**
     * The only writer of iniStatus. Login and logout results are relayed under the tags "Login"
     * and "Logout".
     */
    private UserCallback userInfoCallback = new UserCallback() {
        @Override
        public void onInitSuccess() {//当SDK初始化成功时回调此函数
            ToolActivity.Logger("initSuccess");
            iniStatus = 1;
            // Replays a Login that arrived before init completed; Login clears the flag itself.
            if (isReqLoginFail) {
                Login("");
            }
        }

        //当SDK初始化失败时回调此函数
        @Override
        public void onInitError(String msg) {
            iniStatus = 2;
            ToolActivity.Logger(String.format("initError %s", msg));
        }

        //当登陆成功时回调此函数
        @Override
        public void onLoginSuccess(String userInfo) {
            // A null userInfo is ignored: no float menu and no callback.
            if (userInfo != null) {
                showFloat();
                ToolActivity.Logger("loginSuccess");
                if (mMainActivity != null) {
                    mMainActivity.DoCallBack("Login", true, userInfo);
                }
            }
        }

        //当登陆失败时回调此函数
        @Override
        public void onLoginError(String msg) {
            if (msg != null) {
                ToolActivity.Logger(String.format("login fail %s", msg));
                if (mMainActivity != null) {
                    mMainActivity.DoCallBack("Login", false, msg);
                }
            }
        }

        @Override
        public void onLogoutSuccess() {
            hideFloat();
            ToolActivity.Logger("logoutSuccess");
            if (mMainActivity != null) {
                mMainActivity.DoCallBack("Logout", true, "");
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once MainActivity is set, every key is consumed and its code is sent as a decimal
        // string, e.g. 4 becomes "4". Before that, false leaves the key to default handling.
        boolean consumed = false;
        if (mMainActivity != null) {
            consumed = true;
            mMainActivity.DoCallBack("OnKeyDown_Native", true, String.valueOf(keyCode));
            ToolActivity.Logger("Android onKeyDown:" + keyCode);
        }
        return consumed;
    }

    public void onResume() {

        // Runs on every resume, so START_APP is logged each time the activity returns to the
        // foreground, not only at launch.
        TeaAgent.onResume(mMainActivity);
        GDTAction.logAction("START_APP");
    }

    public void onPause() {
        TeaAgent.onPause(mMainActivity);
    }

    public void onDestroy() {
        destroyFloat();
    }
    // 展示：show() ,隐藏：hide() ，销毁：destroyFloat()
    public void showFloat() {
        // The first call only builds the menu through the builder's setDefault; later calls reuse
        // it and call show().
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFloatMenu == null) {
                    mFloatMenu = new FloatLogoMenu.Builder().setDefault(mActivity);
                } else {
                    mFloatMenu.show();
                }
            }
        });
    }

    // 展示：show() ,隐藏：hide() ，销毁：destroyFloat()
    public void hideFloat() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if the menu was never built.
                if (mFloatMenu != null) {
                    mFloatMenu.hide();
                }
            }
        });
    }

    // 展示：show() ,隐藏：hide() ，销毁：destroyFloat()
    public void destroyFloat() {
        // Runs on the caller's thread, unlike show and hide. Nulling the field makes the next
        // showFloat build a fresh menu.
        if (mFloatMenu != null) mFloatMenu.destroyFloat();
        mFloatMenu = null;
    }
}
