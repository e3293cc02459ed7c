/*
 * Translucent page that loads the payment URL from the "url" extra in a web view and sends a
 * Referer header with each load. A weixin wap pay link is handed to the installed app under
 * request code 1. When that app returns, a loading indicator shows and a 1.5 s timer closes the
 * page, unless a code-10004 event closes it first. A code-10002 event closes the page at once.
 * WebViewActivity opens this page under request code 2 and finishes itself when it returns.
 */
package com.pritario.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pritario.common.BaseActivity;
import com.pritario.common.MessageEvent;
import com.pritario.customWebView.CustomWebView;
import com.pritario.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayActivity extends BaseActivity {
    private CustomWebView webView;
    /**
     * Set only once the pay app is launched; onActivityResult uses it to tell a real payment
     * return from any other.
     */
    private boolean wechatPayStarted = false;
    /**
     * Created in onCreate but started only after the pay app returns; its 500 ms ticks do nothing,
     * so it acts as a 1500 ms delay before finish.
     */
    private CountDownTimer payTimer;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getCode() == 10002) {
            finish();
        }
        if (event.getCode() == 10004) {
            // Cancelling before finish stops a running timer from calling finish a second time
            // when it ends.
            payTimer.cancel();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything loads so that result events arriving during the payment are
        // caught; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        webView = new CustomWebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.WHITE);
        webView.setWebViewClient(new PayWebViewClient());
        setContentView(webView);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer", "https://api.example/");
        webView.loadUrl(url, extraHeaders);
        payTimer = new CountDownTimer(1500, 500) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                finish();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (wechatPayStarted) {
                    // 等待支付完成，显示加载动画，等待支付结果
                    showLoading("查询支付结果...");
                    payTimer.start();
                } else {
                    // Returning under code 1 when no pay link was launched just closes the page.
                    finish();
                }
                break;
            default:
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (webView != null) {
            webView.destroy();
        }
        hideLoading();
    }

    private class PayWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (url.startsWith("weixin://wap/pay?")) {
                try {
                    if (CommonUtils.isWeChatInstalled(PayActivity.this)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        // Launched for a result under code 1 so that onActivityResult can start
                        // the wait. If the launch throws, only a toast shows and the page stays
                        // open.
                        startActivityForResult(intent, 1);
                        wechatPayStarted = true;
                    } else {
                        Toast.makeText(PayActivity.this, "未检测到微信客户端，请安装后重试", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(PayActivity.this, "未检测到微信客户端，请安装后重试", Toast.LENGTH_SHORT).show();
                }
            } else if (url.startsWith("http") || url.startsWith("https")) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "https://api.example/");
                view.loadUrl(url, extraHeaders);
            }
            return true;
        }

    }
}
