package com.pritario.interfaceListener;

import com.pritario.bean.PayResultItem;

/**
 * The game's listener for a payment's result.
 */
public interface PayCallback {
    void onSuccess(PayResultItem payResult);

    void onError(String msg);
}
