package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

/**
 * Billing stand-in for Alipay's PayTask: no Alipay is here, so it answers unpaid by
 * intercepting no URL and never calling back.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        Log.i("PayTask", "not intercepted: " + url);
        return false;
    }
}
