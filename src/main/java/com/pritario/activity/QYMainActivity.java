/*
 * Single host activity for the SDK's account pages. The activityTypeEnum extra, a name such as
 * "LoginActivity" or "FastLoginActivity", picks the PageCallback that builds and runs the page.
 * The handler receives init with this activity and the SDK query parameters, then bindViews, then
 * onResume, in that order. Key presses and onDestroy are forwarded to it. The window is half the
 * screen width with wrapping height.
 */
package com.pritario.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pritario.common.BaseActivity;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.util.CommonUtils;

public class QYMainActivity extends BaseActivity {

    /**
     * Public and static, so any code can read the display size measured by the most recently
     * created page.
     */
    public static int screenWidth;
    public static int screenHeight;
    private PageCallback pageHandler;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String activityTypeEnum = getIntent().getStringExtra("activityTypeEnum");
        switch (activityTypeEnum) {
            case "FastLoginActivity":
                pageHandler = new FastLoginView();
                break;
            case "LoginActivity":
                pageHandler = new LoginPage();
                break;
            case "RegisterActivity":
                pageHandler = new RegisterPage();
                break;
            case "ForgotPwdActivity":
                pageHandler = new ForgotPasswordPage();
                break;
            case "UserCenterActivity":
                pageHandler = new UserCenterPage();
                break;
            case "ModifyUserInfoActivity":
                pageHandler = new ModifyUserInfoPage();
                break;
            case "ModifyPwdActivity":
                pageHandler = new ModifyPwdPage();
                break;
            case "BindMobileActivity":
                pageHandler = new BindMobileView();
                break;
            case "IdAuthActivity":
                pageHandler = new IdentityAuthPage();
                break;
            default:
        }
        // The handler gets the SDK parameters before its views exist, so it can use them when
        // binding.
        String sdkparams = CommonUtils.getSdkParams(this);
        pageHandler.init(this, sdkparams);
        screenWidth = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        screenHeight = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        // For example, on a 1080-pixel-wide display the window becomes 540 pixels wide.
        getWindow().setLayout((int) (screenWidth * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Views are bound only after the window size is set. The handler's onResume is called once
        // here, directly after binding, rather than on each activity resume.
        pageHandler.bindViews();
        pageHandler.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The handler decides first: a key it consumes goes no further, and any other key gets
        // the default handling, so back closes the page.
        return pageHandler.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The handler releases its own resources before the activity is torn down.
        pageHandler.onDestroy();
        super.onDestroy();
    }
}
