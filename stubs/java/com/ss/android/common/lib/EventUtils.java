package com.ss.android.common.lib;

import android.util.Log;

/** Stand-in for ByteDance analytics' events: it only logs them, under the tag "TeaAgent". */
public class EventUtils {
    public static void setLogin(String method, boolean success) {
        Log.i("TeaAgent", "login " + method + " " + success);
    }

    public static void setRegister(String method, boolean success) {
        Log.i("TeaAgent", "register " + method + " " + success);
    }
}
