package com.ss.android.common.applog;

import android.content.Context;
import android.util.Log;

/** Stand-in for ByteDance analytics: it only logs what it is told, under the tag "TeaAgent". */
public class TeaAgent {
    public static void init(TeaConfig config) {
        Log.i("TeaAgent", "init " + config.appName + " " + config.channel + " " + config.aid);
    }

    public static void onResume(Context context) {
        Log.i("TeaAgent", "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i("TeaAgent", "onPause " + context.getClass().getName());
    }
}
