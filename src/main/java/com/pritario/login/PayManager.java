/*
 * Process-wide holder of one PayCallback. Payment results from the web pages go through
 * notifyPaySuccess or notifyPayError to whichever callback was set last, and they are dropped
 * while none is set.
 */
package com.pritario.login;

import com.pritario.bean.PayResultItem;
import com.pritario.interfaceListener.PayCallback;

public class PayManager {
    private static volatile PayManager instance;
    private PayCallback callback;

    private PayManager() {
    }

    public static PayManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and volatile
        // makes the second check see a fully built object.
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    public void notifyPaySuccess(PayResultItem payResult) {
        if (callback != null) {
            callback.onSuccess(payResult);
        }
    }

    public void notifyPayError(String error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
