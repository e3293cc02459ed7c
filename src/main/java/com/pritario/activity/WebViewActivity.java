/*
 * Hosts web pages for two flows chosen by the "type" extra. Type 1 shows a side page for the
 * stored user as a left-aligned dialog, and type 2 shows the game payment page with the order
 * details as a centred dialog. Both size the view to 90% of the screen height. Links are first
 * offered to the Alipay PayTask interceptor. EventBus messages let other code load a new URL here
 * or open PayActivity (code 10003), or close the page (codes 10002 and 10004). A layout listener
 * scrolls the content up when the keyboard would cover the point last touched.
 */
package com.pritario.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.pritario.bean.UserItem;
import com.pritario.common.BaseActivity;
import com.pritario.common.MessageEvent;
import com.pritario.common.UserHistoryStore;
import com.pritario.customWebView.CustomWebView;
import com.pritario.interfaceListener.PermissionCallback;
import com.pritario.util.CommonUtils;
import com.pritario.util.StringUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements DownloadListener {
    private CustomWebView webView;
    /**
     * Display height read once in onCreate; it sizes the web view and serves as the reference for
     * keyboard overlap.
     */
    private int screenHeight;
    /**
     * Y of the latest touch-down in the web view, measured in the view's own coordinates.
     */
    private int touchDownY;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getCode() == 10002) {
            finish();
        }
        if (event.getCode() == 10003) {
            // Senders put the sub-code in dataOne and the URL in dataTwo: 0 loads the URL here, 1
            // opens it in PayActivity, and other values are ignored.
            switch ((int) event.getDataOne()) {
                case 0:
                    webView.loadUrl((String) event.getDataTwo());
                    break;
                case 1:
                    Intent intent = new Intent(this, PayActivity.class);
                    intent.putExtra("url", (String) event.getDataTwo());
                    // Request code 2 makes onActivityResult close this page once PayActivity
                    // returns.
                    startActivityForResult(intent, 2);
                    break;
                default:
            }
        }
        if (event.getCode() == 10004) {
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Both callback methods are empty, so the page builds and loads whether or not the
        // permissions are granted.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, new PermissionCallback() {

            @Override
            public void onPermissionsGranted() {

            }

            @Override
            public void onPermissionsDenied(List<String> deniedPermissions) {

            }
        });
        WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        screenHeight = manager.getDefaultDisplay().getHeight();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(rlp);
        webView = new CustomWebView(this);
        // A type other than 1 or 2 leaves the web view without layout parameters, and nothing
        // loads below.
        if (getIntent().getIntExtra("type", 0) == 1) {
            setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
            // For example, a 1920-pixel-high display gives a web view 1728 pixels high.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (screenHeight * 0.9));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            webView.setLayoutParams(layoutParams);
        } else if (getIntent().getIntExtra("type", 0) == 2) {
            setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (screenHeight * 0.9));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            webView.setLayoutParams(layoutParams);
        }
        relativeLayout.addView(webView);
        webView.setWebViewClient(new AlipayWebViewClient());
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setContentView(relativeLayout);
        UserItem userItem = UserHistoryStore.getInstance(this).getLatestUser();
        String sdkparams = CommonUtils.getSdkParams(this);
        if (getIntent().getIntExtra("type", 0) == 1) {
            if (userItem != null) {
                webView.loadUrl("https://api.example/index/game/aside?" + sdkparams + CommonUtils.getUserQuery(this));
            } else {
                // With no stored user, the side page is not shown; this page closes and the fast
                // login page opens instead.
                finish();
                CommonUtils.startMainActivity(this, "FastLoginActivity");
            }
        } else if (getIntent().getIntExtra("type", 0) == 2) {
            if (userItem != null) {
                // payparam is a JSON object built by concatenation, with the four extras quoted as
                // JSON strings, and URL-encoded as a whole. With no stored user, nothing loads and
                // the page stays open.
                webView.loadUrl("https://api.example/index/game/play?" + sdkparams + CommonUtils.getUserQuery(this) + "&payparam=" + Uri.encode("{\"uid\":" + JSONObject.quote(userItem.id) + ",\"fee\":" + JSONObject.quote(getIntent().getStringExtra("fee")) + ",\"goods\":" + JSONObject.quote(getIntent().getStringExtra("goods")) + ",\"sid\":" + JSONObject.quote(getIntent().getStringExtra("sid")) + ",\"attach\":" + JSONObject.quote(getIntent().getStringExtra("attach")) + "}"));
            }
        }
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownY = (int) event.getY();
                }
                // Returning false lets the web view still handle the touch; the listener only
                // records where it started.
                return false;
            }
        });
        webView.setDownloadListener(this);
        addLayoutListener(relativeLayout);
    }

    private class AlipayWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Every http(s) link is offered to PayTask first. If PayTask takes it, the window is
            // made fully transparent while the pay flow runs; if not, the link loads in this view.
            // Returning true for every URL also drops other schemes.
            if (url.startsWith("http") || url.startsWith("https")) {
                final PayTask task = new PayTask(WebViewActivity.this);
                boolean isIntercepted = task.payInterceptorWithUrl(url, false, new H5PayCallback() {

                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        // Any result code other than "9000" closes this page; with "9000", the
                        // page stays open for the web flow to continue.
                        if (!result.getResultCode().equals("9000")) {
                            finish();
                        }
                    }
                });
                if (isIntercepted) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 0;
                    getWindow().setAttributes(params);
                } else {
                    view.loadUrl(url);
                }
            }
            return true;
        }

    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        // The download URL is handed to whatever app views it, in a new task, rather than
        // downloaded here.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs on every layout pass. The hidden height is the screen height minus the visible bottom;
     * if the room below the last touch is smaller, the content scrolls up by the difference plus
     * 115 pixels, otherwise back to 0. For example, a screen of 1920 with a visible bottom of 1100
     * hides 820; a touch at 1400 leaves 520, so the scroll is 820-520+115=415. A touch at 800
     * leaves 1120, so the scroll is 0.
     */
    public void addLayoutListener(final View relativeLayout) {
        relativeLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        WebViewActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        int visibleBottom = r.bottom;
                        int hiddenHeight = screenHeight - visibleBottom;
                        int roomBelowTouch = screenHeight - touchDownY;
                        if (roomBelowTouch < hiddenHeight) {
                            relativeLayout.scrollTo(0, hiddenHeight - roomBelowTouch + 115);
                        } else {
                            relativeLayout.scrollTo(0, 0);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here to match the registration in onCreate, so no events reach a destroyed
        // page.
        EventBus.getDefault().unregister(this);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // Any return from PayActivity closes this page too, whatever the result code.
                finish();
                break;
            default:
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while no user info is stored, so the page cannot be dismissed before
        // login; otherwise the key gets the default handling and back closes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && StringUtils.isBlank(UserHistoryStore.getInstance(this).getLatestUserInfo())) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
