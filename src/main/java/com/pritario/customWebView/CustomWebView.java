package com.pritario.customWebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.pritario.bean.PayResultItem;
import com.pritario.common.MessageEvent;
import com.pritario.login.PayManager;

import org.greenrobot.eventbus.EventBus;

/**
 * The WebView of the SDK's pages. The pages reach the app through the JavaScript object "qysdk":
 * close the SDK windows (event 10002), open a URL here or in PayActivity (event 10003), and
 * report a payment's result (PayManager, then event 10004).
 */
public class CustomWebView extends WebView {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public CustomWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        addJavascriptInterface(new JsBridge(), "qysdk");
    }

    public static class JsBridge {

        @JavascriptInterface
        public void close() {
            EventBus.getDefault().post(new MessageEvent(10002, 0));
        }

        /**
         * mode 0 loads url in the current WebView, mode 1 opens it in PayActivity.
         */
        @JavascriptInterface
        public void openUrl(int mode, String url) {
            EventBus.getDefault().post(new MessageEvent(10003, mode, url));
        }

        @JavascriptInterface
        public void paySuccess(String resultJson) {
            PayManager.getInstance().notifyPaySuccess(new Gson().fromJson(resultJson, PayResultItem.class));
            EventBus.getDefault().post(new MessageEvent(10004, 1));
        }

        @JavascriptInterface
        public void payError(String msg) {
            PayManager.getInstance().notifyPayError(msg);
            EventBus.getDefault().post(new MessageEvent(10004, 0));
        }
    }
}
