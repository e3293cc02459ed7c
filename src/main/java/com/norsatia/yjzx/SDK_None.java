/*
 * Stands in as SDK_Interface when no platform SDK is present. Each instance logs its creation
 * once, every lifecycle hook is empty, and each command returns a fixed answer without looking at
 * its arguments.
 */
package com.norsatia.yjzx;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * No platform SDK: the lifecycle calls do nothing and the commands answer empty.
 */
public class SDK_None implements SDK_Interface {

    public SDK_None() {
        ToolActivity.Logger("Create Instance SDK_None");
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onBackPressed() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // False leaves the key to the activity's own handling.
        return false;
    }

    public void DoInit() {
    }

    public void SetUserListener() {
    }

    public void Login(String str) {
    }

    public void Logout(String str) {
    }

    public void Pay(String jsonStr) {
    }

    public String UploadUserData(String jsonStr) {
        // Always an empty string, never null.
        return "";
    }

    public String GetDownLoadState(String str) {
        // No download is reported as the text "false", not as a boolean.
        return "false";
    }

    public String ExecCmd(String code, String jsonstr) {
        // Every command code, known or not, gets an empty string.
        return "";
    }
}
