package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/** Stand-in for Tencent GDT's user-action SDK: it only logs, under the tag "GDTAction". */
public class GDTAction {
    public static void init(Context context, String userActionSetId, String appSecretKey) {
        Log.i("GDTAction", "init " + userActionSetId);
    }

    public static void logAction(String action) {
        Log.i("GDTAction", action);
    }

    public static void logAction(String action, JSONObject params) {
        Log.i("GDTAction", action + " " + params);
    }
}
