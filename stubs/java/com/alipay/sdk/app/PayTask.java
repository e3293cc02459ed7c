package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.util.H5PayResultModel;

/**
 * Billing stand-in for Alipay's PayTask: no Alipay is here, so it answers unpaid. It takes over
 * Alipay's own pay links (host alipay.com or *.alipay.com) and answers them later on the main thread
 * with result code "6001" (not paid); every other link is left alone.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onPayResult(new H5PayResultModel("6001")));
        return true;
    }
}
