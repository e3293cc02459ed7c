/*
 * Contract between MainActivity and one platform SDK. The lifecycle methods share the names and
 * parameters of the Activity callbacks. The remaining methods carry the game's commands, and some
 * of them return their answer as a string.
 */
package com.norsatia.yjzx;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * One platform SDK behind MainActivity: the activity's lifecycle and the game's commands.
 */
public interface SDK_Interface {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onBackPressed();

    void onWindowFocusChanged(boolean hasFocus);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Returns whether the SDK consumed the key, as Activity.onKeyDown does.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);

    void DoInit();

    void SetUserListener();

    void Login(String str);

    void Logout(String str);

    void Pay(String jsonStr);

    String UploadUserData(String jsonStr);

    String GetDownLoadState(String str);

    /**
     * General command entry: a command code plus a JSON string, answered with a string.
     */
    String ExecCmd(String code, String jsonstr);
}
