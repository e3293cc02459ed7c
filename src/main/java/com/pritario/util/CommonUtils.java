/*
 * Static helpers shared by the SDK's pages. They read the asset config and build query strings
 * from preferences and the stored user. They also save a logged-in user and tell LoginManager, and
 * make small device checks such as network, SIM operator and WeChat. User state goes through
 * UserHistoryStore: saveUserInfo writes it, and getUserQuery and notifyUserLogin read it back.
 */
package com.pritario.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.pritario.activity.QYMainActivity;
import com.pritario.bean.UserItem;
import com.pritario.common.ScreenImagePath;
import com.pritario.common.UserHistoryStore;
import com.pritario.login.LoginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class CommonUtils {

    /**
     * The value of "key=value" in the asset sdkConfig.ini, or "" when the key or the file is
     * missing.
     */
    public static String readSdkConfig(Context context, String key) {
        // Any failure, including a missing asset, is logged and falls through to the empty result.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("sdkConfig.ini"), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int index = line.indexOf('=');
                    // index > 0 skips lines with no '=' or beginning with one. Key and value are
                    // trimmed, and the first matching line wins. Example: " appid = 42 " with key
                    // "appid" returns "42".
                    if (index > 0 && line.substring(0, index).trim().equals(key)) {
                        return line.substring(index + 1).trim();
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.e("qysdk", "读取sdkConfig.ini失败：" + e);
        }
        return "";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or no connectivity service, counts as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * gameid, pkg and chid as stored by init and activation, as a query string.
     */
    public static String getSdkParams(Context context) {
        SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Missing keys give empty values, e.g. "gameid=&pkg=&chid=" before anything is stored.
        return "gameid=" + sp.getString("gameid", "") + "&pkg=" + sp.getString("pkg", "") + "&chid=" + sp.getString("chid", "");
    }

    /**
     * The latest stored user as "&username=...&logflag=...", or "" when none is stored.
     */
    public static String getUserQuery(Context context) {
        UserItem user = UserHistoryStore.getInstance(context).getLatestUser();
        if (user == null) {
            return "";
        }
        // Both values are URL-encoded, so a name containing & or = cannot break the query.
        return "&username=" + Uri.encode(user.username) + "&logflag=" + Uri.encode(user.logflag);
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String base64Encode(String str) {
        if (str == null) {
            return null;
        }
        // Uses the platform's default charset. NO_WRAP keeps the result on one line with no
        // trailing newline.
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    public static String base64Decode(String str) {
        if (str == null) {
            return null;
        }
        // Decodes with the default charset too, so it reverses base64Encode on the same device;
        // malformed input throws IllegalArgumentException.
        return new String(Base64.decode(str, Base64.NO_WRAP));
    }

    /**
     * Opens the account page named by page (the activityTypeEnum of QYMainActivity).
     */
    public static void startMainActivity(Context context, String page) {
        Intent intent = new Intent(context, QYMainActivity.class);
        intent.putExtra("activityTypeEnum", page);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Stores the server's user JSON with its password as the latest user.
     */
    public static void saveUserInfo(Context context, String pwd, String userJson) {
        UserItem user = new Gson().fromJson(userJson, UserItem.class);
        // An empty userJson makes fromJson return null, and this line then throws
        // NullPointerException.
        user.pwd = pwd;
        UserHistoryStore.getInstance(context).saveUser(user);
    }

    public static void notifyUserLogin(Activity activity) {
        LoginManager.getInstance().notifyLoginSuccess(UserHistoryStore.getInstance(activity).getLatestUserInfo());
    }

    public static void saveUserAndRelaunch(Activity activity, String pwd, String userJson) {
        // Order matters: the user must be stored before notifyUserLogin reads the latest user
        // back, and only then is the page closed.
        saveUserInfo(activity, pwd, userJson);
        notifyUserLogin(activity);
        activity.finish();
    }

    /**
     * 1 China Mobile, 2 China Unicom, 3 China Telecom, from the SIM's operator code; else 0.
     */
    public static int getOperatorType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator == null) {
            return 0;
        }
        // Example: "46007" returns 1 and "46011" returns 3, while an empty operator from an absent
        // SIM falls to 0.
        switch (operator) {
            case "46000":
            case "46002":
            case "46007":
                return 1;
            case "46001":
            case "46006":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }

    public static void sendSms(String to, String text) {
        // No sent or delivery intents are passed, so the outcome is never reported back.
        SmsManager.getDefault().sendTextMessage(to, null, text, null, null);
    }

    /**
     * Saves the page as a PNG under external storage, so a new user keeps the generated account
     * and password.
     */
    public static void saveScreenshot(Activity activity) {
        try {
            View view = activity.getWindow().getDecorView();
            // A view that has not been laid out has width or height 0, which makes createBitmap
            // throw; the catch logs it.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File dir = new File(Environment.getExternalStorageDirectory(), ScreenImagePath.screenImageDir);
            // The result is ignored: an existing folder is fine, and a failed creation surfaces as
            // an exception on the next line.
            dir.mkdirs();
            // Named by the current milliseconds, so repeated saves do not overwrite each other
            // unless taken in the same millisecond.
            FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.e("qysdk", "保存截图失败：" + e);
        }
    }

    public static boolean isWeChatInstalled(Context context) {
        try {
            // Only checks that the package is installed; flags 0 ask for no extra package details.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
