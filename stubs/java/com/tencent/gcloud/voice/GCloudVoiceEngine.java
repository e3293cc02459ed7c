package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Stand-in for Tencent GCloudVoice's engine: init only logs. */
public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    /**
     * init only logs and always returns 0, starting no voice engine, unlike GCloudVoice, which
     * initialises one.
     */
    public int init(Context context, Activity activity) {
        Log.i("GCloudVoice", "init " + activity.getClass().getName());
        return 0;
    }
}
