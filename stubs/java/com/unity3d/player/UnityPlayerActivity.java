package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Unity engine's activity: a plain Activity that registers itself as the current one. */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
