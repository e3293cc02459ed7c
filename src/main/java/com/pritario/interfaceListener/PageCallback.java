package com.pritario.interfaceListener;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * One account page hosted by QYMainActivity: init sets the content view, bindViews wires it up,
 * and the activity forwards its lifecycle and keys.
 */
public interface PageCallback {
    void init(Activity activity, String queryString);

    void bindViews();

    void onResume();

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onDestroy();
}
