/*
 * Static helpers that a Unity game calls through UnityPlayer.currentActivity to read device,
 * storage and memory details, inspect asset files, use the clipboard, restart the app and look up
 * settings in AppConfig.json. Most methods catch their own exceptions and return a fallback such
 * as "" or -1 instead of throwing. GetAppConfig loads the two config maps on its first call and
 * also sets _isLog, which decides whether Logger prints. Until that first call, Logger prints
 * nothing.
 */
package com.norsatia.yjzx;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ToolActivity {
    /** Log日志开关*/
    private  static boolean _isLog = false;
    /** AppConfig.json表，是否初始化*/
    private  static boolean _isInitConfig = false;
    /** assets 目录下配置表AppConfig.json*/
    private  static HashMap<String,String> _assetconfig;
    /** 本地目录下用户自定义的配置表 AppConfig.json*/
    private  static HashMap<String,String> _localconfig;


    /** 获取Android手机的IMEI(国际移动设备身份)
     */
    public static String GetIMEI() {
        // Returns "" if the activity or service is missing or if getDeviceId throws, for example
        // when permission is missing. A null from getDeviceId is returned as is.
        String szImei = "";
        try {
            Activity  act = GetActivity();
            TelephonyManager TelephonyMgr = (TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);
            szImei = TelephonyMgr.getDeviceId();
        }catch (Exception ex){}
        return  szImei;
    }

    /** 获取Android安卓手机的型号
     */
    public static String GetPlatformVersion() {
        // Returns the same Build.MODEL value as GetSystemModel.
        String strPlatformVersion = "";
        try {
            strPlatformVersion = Build.MODEL;
        } catch (Exception ex) {}
        return strPlatformVersion;
    }

    /** 获取Android手机的版本号
     */
    public static int GetAPILevel() {
        // The -1 default is returned only if reading SDK_INT throws.
        int intPlatformVersion = -1;
        try {
            intPlatformVersion = Build.VERSION.SDK_INT;
        } catch (Exception ex) {}
        return intPlatformVersion;
    }

    /** 获取Android安卓手机的系统版本号
     */
    public static String GetAndroidVersion() {
        String strAndroidVersion = "";
        try {
            strAndroidVersion = Build.VERSION.RELEASE;
        } catch (Exception ex) {}
        return strAndroidVersion;
    }

    /**
     * Can be null before Unity sets it. Callers that dereference it inside a try block fall back
     * to their default. isActivityRunning has no try block, so the exception reaches its caller.
     */
    public static Activity GetActivity() {
        return UnityPlayer.currentActivity;
    }

    /**获取ROM剩余空间
     */
    public static long GetROMFreeSpace() {
        // Free bytes on the data partition, or -1 if the query throws.
        long rom = -1;
        try {
            File path = Environment.getDataDirectory();
            rom = path.getFreeSpace();
        }catch ( Exception e) {}
        return rom;
    }

    /**获取ROM总空间
     */
    public static long GetROMTotalSpace() {
        long totalRom = -1;
        try {
            File path = Environment.getDataDirectory();
            totalRom = path.getTotalSpace();
        }catch ( Exception e) {}
        return totalRom;
    }

    /**获取RAM剩余空间
     */
    public static long GetRAMFreeSpace(){
        // Bytes the system reports as available, read from a freshly filled MemoryInfo, or -1 if
        // any step throws.
        long remain = -1L;
        try {
            Activity  act = GetActivity();
            android.app.ActivityManager am = (android.app.ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            remain = mi.availMem;
        } catch (Exception ex) {
        }
        return remain;
    }

    /**获取RAM总空间
     */
    public static long GetRAMTotalSpace(){
        // Total device RAM in bytes from MemoryInfo.totalMem, or -1 if any step throws.
        long total = -1L;
        try {
            Activity  act = GetActivity();
            android.app.ActivityManager am = (android.app.ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            total = mi.totalMem;
        } catch (Exception ex) {
        }
        return total;
    }

    /**获取安卓手机型号
     */
    public  static  String GetSystemModel(){
        String model = "";
        try {
            model = Build.MODEL;
        } catch (Exception ex) {
        }
        return model;
    }

    /**获取安卓手机品牌
     */
    public  static  String GetDeviceBrand(){
        String devicebrand = "";
        try {
            devicebrand = Build.BRAND;
        } catch (Exception ex) {
        }
        return devicebrand;
    }

    /**获取安卓手机系统版本
     */
    public  static  String GetSystemVersion(){
        String version = "";
        try {
            version = Build.VERSION.RELEASE;
        } catch (Exception ex) {
        }
        return version;
    }

    /**获取App名称
     */
    public static String GetAppname() {
        // Uses MainActivity.mContext rather than the Unity activity and returns "" while it is
        // null. If the app label is a literal string rather than a resource, labelRes is 0, so
        // getString throws. The catch prints the stack trace and "" is returned.
        String appName = "";
        try {
            if (MainActivity.mContext != null) {
            Context context = MainActivity.mContext;
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是当前应用的包名
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // 获取应用的 label
            int labelRid = packInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return appName;
    }

    /**判断当前Activity名字
     */
    public static boolean isActivityRunning(String activityName) {
        // Compares the fully qualified class name of the top activity in the most recent task. On
        // newer Android versions getRunningTasks reports only the caller's own tasks.
        Activity  act = GetActivity();
        ActivityManager am = (ActivityManager)act.getSystemService  (Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
        if (info != null && info.size() > 0) {
            ComponentName component = info.get(0).topActivity;
            if(activityName.equals(component.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**检测assets下目录是否有此文件
     */
    public static boolean CheckOpenAssetFile(String subPath) {
        // Opens and immediately closes the asset just to test that it exists. A missing path
        // raises an IOException and gives false.
        try {
            //assets目录下路径必须跟你工程的assets目录下路径一致
            InputStream input = UnityPlayer.currentActivity.getAssets().open(subPath);
            input.close();
            return  true;
        } catch (java.io.IOException ex) {
            return  false;
        }
    }

    /**计算assets目录下文件的长度
     */
    public static int GetAssetFileLength(String subPath) {
        // Counts the bytes by reading one at a time, so the cost grows with file size. A 3-byte
        // asset returns 3, and a missing asset returns -1.
        int length = -1;
        try {
            //assets目录下路径必须跟你工程的assets目录下路径一致
            InputStream input = UnityPlayer.currentActivity.getAssets().open(subPath);
            length=0;
            while(input.read()>=0){
                length++;
            }
            input.close();
        } catch (java.io.IOException ex) {
            length = -1;
        }
        return length;
    }

    /**计算assets目录下文件的长度
     */
    public static int GetAssetFileLength(Context context,String subPath) {
        // Same counting as the other overload, but on a given Context. GetAppConfig uses this one,
        // so it does not need the Unity activity.
        int length = -1;
        try {
            //assets目录下路径必须跟你工程的assets目录下路径一致
            InputStream input = context.getAssets().open(subPath);
            length=0;
            while(input.read()>=0){
                length++;
            }
            input.close();
        } catch (java.io.IOException ex) {
            length = -1;
        }
        return length;
    }

    /**Logger
     */
    public static  void Logger(String msg){
        if ( _isLog == true ){
            Log.i("com.norsatia.yjzx",msg);
        }
    }

    /** 返回本地外部存储目录
     * return ： /storage/emulated/0/Android/data/package_name
     * 卸载后会随应用一起卸载
     **/
    public static String GetLocalFile(Context context){
        // getExternalFilesDir("") ends in "/files". replaceAll removes every "/files" in the path,
        // so .../Android/data/pkg/files becomes .../Android/data/pkg.
        return  context.getExternalFilesDir("").toString().replaceAll("/files","");
    }


    /**获取AppConfig
     */
    public static String GetAppConfig(Context context,String key,String defvalue) {
        // The first call loads both maps, and later calls only look up. A key is taken from the
        // local file first, then from assets, and otherwise defvalue is returned.
        String value = defvalue;
        try {
            if ( _isInitConfig == false ) {
                //初始化表
                _isInitConfig = true;
                _localconfig = new HashMap<String, String>();
                _assetconfig = new HashMap<String, String>();

                // 默认处于调试状态
                _isLog = true;

                //读取手机本地存储目录下用户自定义的AppConfig.json
                String filepath = ToolActivity.GetLocalFile(context)+"/AppConfig.json";
                final File file = new File(filepath);
                if (file.exists()) {
                    FileInputStream input = new FileInputStream(file);
                    // Reads the whole file. Lines are split on the platform separator, "\n" on
                    // Android. A "\r" left by "\r\n" endings is removed by trim.
                    byte[] buffer = new byte[(int) file.length()];
                    new DataInputStream(input).readFully(buffer);
                    input.close();
                    String text = new String(buffer);
                    String separator = System.getProperty("line.separator");
                    String[] lines = text.split(separator);
                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i].trim();
                        // Lines starting with # and blank lines are skipped.
                        if (line.startsWith("#") || line.equals("")) {
                            continue;
                        }
                        // A line "a:b:c" stores key "a" with value "b:c": the key ends at the first
                        // colon. Spaces around the colon stay, so "a : b" stores key "a " and
                        // value " b".
                        String[] keyValue = line.split(":", 2);
                        // Lines with no colon, an empty key or an empty value are skipped. For a
                        // duplicate key, the later line replaces the earlier value.
                        if (keyValue.length < 2 || keyValue[0].equals("") || keyValue[1].equals("")) {
                            continue;
                        }
                        _localconfig.put(keyValue[0], keyValue[1]);
                    }
                    Logger("Appconfig 读取外部文件成功");
                }

                //读取assets目录下默认的AppConfig.json
                InputStream input = context.getAssets().open("AppConfig.json");
                // The length comes from a separate full pass over the asset. readFully then reads
                // exactly that many bytes from the stream opened above.
                int length = GetAssetFileLength(context, "AppConfig.json");
                byte[] buffer = new byte[length];
                new DataInputStream(input).readFully(buffer, 0, length);
                input.close();
                String text = new String(buffer);
                String separator = System.getProperty("line.separator");
                String[] lines = text.split(separator);
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].trim();
                    if (line.startsWith("#") || line.equals("")) {
                        continue;
                    }
                    String[] keyValue = line.split(":", 2);
                    if (keyValue.length < 2 || keyValue[0].equals("") || keyValue[1].equals("")) {
                        continue;
                    }
                    _assetconfig.put(keyValue[0], keyValue[1]);
                }
                Logger("Appconfig 读取内部文件成功");

                // 读取 Appconfig.json printJavaLog
                _isLog = false;

                if (_assetconfig.containsKey("printJavaLog") ) {
                    _isLog = Boolean.valueOf( _assetconfig.get("printJavaLog")) ;
                }

                Boolean localprintJava = _localconfig.containsKey("printJavaLog");
                // Always logs, whatever _isLog is, whether the local file has printJavaLog and its
                // raw value.
                Log.i("com.norsatia.yjzx",String.format("本地是否已加printJavaLog:%s 打印是否开启: %s",localprintJava.toString(),_localconfig.get("printJavaLog"))) ;
                if ( localprintJava ){
                    _isLog  = Boolean.valueOf( _localconfig.get("printJavaLog")) ;
                }
            }

            // Local entries shadow asset entries with the same key.
            if ( _localconfig.containsKey(key)){
                Logger(String.format("外部配置表包含key=%s,value=%s",key,_localconfig.get(key)));
                value = _localconfig.get(key);
            }else{
                if ( _assetconfig.containsKey(key)){
                    Logger(String.format("内部配置表包含key=%s,value=%s",key,_assetconfig.get(key)));
                    value = _assetconfig.get(key);
                }else{
                    Logger(String.format("配置表不包含key：%s",key));
                }
            }
        }catch (Exception ex){
            // Any exception leaves value at defvalue.
            Logger(ex.toString());
        }
        return value;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, 32 characters long. A null text or any other failure
     * returns "".
     */
    public static String StringToMd5(String text) {
        String str = "";
        try {
            MessageDigest md5= MessageDigest.getInstance("MD5");
            md5.update(text.getBytes("UTF-8"));
            byte[] hash = md5.digest();
            StringBuffer buffer = new StringBuffer();
            for(int i=0;i<hash.length;i++){
                // Pads single-digit bytes to two characters, so 0x0A gives "0a" rather than "a".
                if(Integer.toHexString(0xFF & hash[i]).length()==1){
                    buffer.append("0").append(Integer.toHexString(0xFF & hash[i]));
                }else{
                    buffer.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
            str =  buffer.toString();
        }
        catch (Exception e) {
        }
        return  str;
    }

    public static void DoRestart(String delayms) {
        try {
            // Expects JSON such as {"delay":"3000"}. A missing key or a non-numeric value throws,
            // the catch logs it, and no restart happens.
            String delayStr = new JSONObject(delayms).getString("delay");
            long delay = Long.valueOf(delayStr);
            Intent intent = GetActivity().getPackageManager().getLaunchIntentForPackage(GetActivity().getPackageName());
            // The alarm is set before the process is killed so that the system relaunches the app
            // after the delay. RTC does not wake a sleeping device, so the launch can wait until
            // the device wakes.
            PendingIntent restartIntent = PendingIntent.getActivity(GetActivity(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) GetActivity().getSystemService(Context.ALARM_SERVICE);
            // delay 毫秒后重启应用
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, restartIntent);
            Logger(String.format("doRestart by delay time=%s", delayStr));
            // Finishes the activity and then kills the process. Nothing after this line runs on
            // success.
            GetActivity().finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }catch (Exception e) {
            Logger(String.format("doRestart false:%s",e.toString()));
        }
    }

    /**
     * Posts the copy to the UI thread, so the clipboard is set after this method returns. The clip
     * is labelled "playerId", and any error is ignored.
     */
    public static void CopyTextToClipboard(final String text) {
        final Activity activity = GetActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ClipboardManager cmb = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("playerId", text);
                    cmb.setPrimaryClip(clip);
                }catch (Exception ex) { }
            }
        });
    }

    /**
     * Returns the first clip item's text. An empty clipboard, a non-text item whose getText is
     * null, or a clipboard the system withholds all give "".
     */
    public static String GetClipboardText() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager)GetActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipdata = clipboardManager.getPrimaryClip();
            if (clipdata != null && clipdata.getItemCount() > 0){
                ClipData.Item item = clipdata.getItemAt(0);
                if (item != null) {
                    return item.getText().toString();
                }
            }
        }catch (Exception ex){ }
        return "";
    }
}
