/*
 * Checks ToolActivity's static queries against values set on Robolectric's shadows: the telephony
 * service for the device id, the activity manager for memory and running tasks, and the app's
 * assets for file checks. StringToMd5 is checked against known digests. ReflectionHelper is
 * checked on JDK static methods, and each answer comes back as JSON holding isSuccess and res.
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

/** ToolActivity's device and app queries, StringToMd5, and ReflectionHelper. */
public class ToolQueriesTest extends GameTestBase {

    @Test
    public void deviceAndAppQueries() throws Exception {
        MainActivity main = startGame();
        TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        // Without the READ_PHONE_STATE permission the IMEI query returns an empty string instead
        // of the id.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertEquals("", ToolActivity.GetIMEI());
        shadowOf(tm).setReadPhoneStatePermission(true);
        assertEquals("860000000000001", ToolActivity.GetIMEI());

        // GetPlatformVersion returns the device model, the same value as GetSystemModel.
        assertEquals(Build.MODEL, ToolActivity.GetPlatformVersion());
        assertEquals(Build.MODEL, ToolActivity.GetSystemModel());
        assertEquals(Build.BRAND, ToolActivity.GetDeviceBrand());
        assertEquals(35, ToolActivity.GetAPILevel());
        assertEquals(Build.VERSION.RELEASE, ToolActivity.GetAndroidVersion());
        assertEquals(Build.VERSION.RELEASE, ToolActivity.GetSystemVersion());
        // The data folder's sizes (Robolectric's /data may not exist on the test machine).
        assertEquals(Environment.getDataDirectory().getFreeSpace(), ToolActivity.GetROMFreeSpace());
        assertEquals(Environment.getDataDirectory().getTotalSpace(), ToolActivity.GetROMTotalSpace());

        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1 << 30 is 1 GiB of available memory and 4 << 30 is 4 GiB total, and the queries return
        // them unchanged.
        memory.availMem = 1L << 30;
        memory.totalMem = 4L << 30;
        shadowOf(am).setMemoryInfo(memory);
        assertEquals(1L << 30, ToolActivity.GetRAMFreeSpace());
        assertEquals(4L << 30, ToolActivity.GetRAMTotalSpace());

        assertEquals("yjzx", ToolActivity.GetAppname());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, MainActivity.class);
        shadowOf(am).setTasks(Collections.singletonList(task));
        // The running check compares against the top activity's full class name, so the bare
        // simple name does not match.
        assertTrue(ToolActivity.isActivityRunning(MainActivity.class.getName()));
        assertFalse(ToolActivity.isActivityRunning("MainActivity"));

        assertTrue(ToolActivity.CheckOpenAssetFile("custom_splash/tips.txt"));
        assertFalse(ToolActivity.CheckOpenAssetFile("missing.txt"));
        assertEquals(main.getAssets().open("AppConfig.json").available(), ToolActivity.GetAssetFileLength("AppConfig.json"));
        // A missing asset gives a length of -1 instead of an exception.
        assertEquals(-1, ToolActivity.GetAssetFileLength("missing.txt"));
        assertTrue(ToolActivity.GetLocalFile(main).endsWith("/Android/data/com.norsatia.yjzx"));
    }

    @Test
    public void md5IsLowercaseHex() {
        // Results are lowercase hex; the empty string still has a fixed digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ToolActivity.StringToMd5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ToolActivity.StringToMd5(""));
    }

    @Test
    public void reflectionCallsStaticMethodsWithConvertedArguments() throws Exception {
        // Execute converts the string argument to the method's parameter type, so "255" serves as
        // int for Integer and as long for Long, and "1.0" serves as float and double.
        assertEquals("{\"isSuccess\":true,\"res\":\"ff\"}", ReflectionHelper.Execute("java.lang.Integer", "toHexString", "255"));
        assertEquals("ff", new JSONObject(ReflectionHelper.Execute("java.lang.Long", "toHexString", "255")).getString("res"));
        assertEquals("1065353216", new JSONObject(ReflectionHelper.Execute("java.lang.Float", "floatToIntBits", "1.0")).getString("res"));
        assertEquals("4607182418800017408", new JSONObject(ReflectionHelper.Execute("java.lang.Double", "doubleToLongBits", "1.0")).getString("res"));
        // Several arguments are split on "*#7370#", so 3 and 5 reach compare and give -1.
        assertEquals("-1", new JSONObject(ReflectionHelper.Execute("java.lang.Integer", "compare", "3*#7370#5")).getString("res"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new JSONObject(ReflectionHelper.Execute(ToolActivity.class.getName(), "StringToMd5", "abc")).getString("res"));

        // An unknown method fails, and res lists the class's method names, each followed by ";".
        JSONObject unknown = new JSONObject(ReflectionHelper.Execute("java.lang.Integer", "nothing", ""));
        assertFalse(unknown.getBoolean("isSuccess"));
        assertTrue(unknown.getString("res").contains("toHexString;"));
        // Too few arguments for compare also fail rather than throwing.
        JSONObject tooFew = new JSONObject(ReflectionHelper.Execute("java.lang.Integer", "compare", "3"));
        assertFalse(tooFew.getBoolean("isSuccess"));

        // ReadStaticField returns a public static field's value in res, and fails on a name the
        // class lacks.
        assertEquals("{\"isSuccess\":true,\"res\":\"2147483647\"}", ReflectionHelper.ReadStaticField("java.lang.Integer", "MAX_VALUE", ""));
        assertFalse(new JSONObject(ReflectionHelper.ReadStaticField("java.lang.Integer", "NOPE", "")).getBoolean("isSuccess"));
        assertTrue(ReflectionHelper.G("java.lang.Integer").contains("toHexString,"));
    }
}
