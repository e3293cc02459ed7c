/*
 * Keeps the history of logged-in accounts and a login flag in SharedPreferences. The accounts live
 * as one Gson JSON list under historyKey in the qy_share_key preferences, most recent first, with
 * each password base64-encoded. saveUser writes that list and getAllUsers, getLatestUser and
 * getLatestUserInfo read and decode it. The login flag sits in a separate userInfo preferences
 * file, set by saveUser and setLoginState and read by isLoggedIn. Callers reach everything through
 * getInstance, which also records the application context that the flag methods need.
 */
package com.pritario.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritario.bean.UserItem;
import com.pritario.util.CommonUtils;
import com.pritario.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserHistoryStore {

    private SharedPreferences prefs;
    private static UserHistoryStore instance;
    /**
     * Refreshed on every getInstance call; setLoginState and isLoggedIn read preferences through
     * it.
     */
    private static Context appContext;

    // 全局Key
    private static String historyKey = "user_history_list";

    /**
     * Mode 0 is private mode, so only this app can read the preferences.
     */
    private UserHistoryStore(Context c) {
        prefs = c.getSharedPreferences("qy_share_key", 0);
    }

    public static UserHistoryStore getInstance(Context c) {
        // Using the application context avoids holding a reference to an Activity in this static
        // field.
        appContext = c.getApplicationContext();

        if (instance == null) {
            instance = new UserHistoryStore(c.getApplicationContext());
        }
        return instance;
    }

    private void saveString(String k, String v) {
        // commit writes synchronously, so a loadHistory right after this call sees the new list.
        prefs.edit().putString(k, v).commit();
    }

    private String loadString(String k, String defValue) {
        return prefs.getString(k, defValue);
    }

    /**
     * * 存储历史纪录
     * *
     * *
     */
    public void saveUser(UserItem user) {
        //密码编码后存储
        user.pwd = CommonUtils.base64Encode(user.pwd);
        List<UserItem> origin = loadHistory();
        boolean isFirst = true;
        if (origin != null && origin.size() > 0) {
            int size = origin.size();
            for (int i = 0; i < size; i++) {
                // A username already in the list is moved to the front and not added again, which
                // keeps usernames unique and the newest login at index 0; the loop stops at the
                // first match.
                if (origin.get(i).username.equals(user.username)) {
                    origin.remove(i);
                    origin.add(0, user);
                    isFirst = false;
                    break;
                }
            }
        } else {
            origin = new ArrayList<>();
        }

        if (isFirst) {
            origin.add(0, user);
        }
        saveString(historyKey, new Gson().toJson(origin));

        // Saving an account also marks the user as logged in.
        setLoginState(true);
    }

    /**
     * * 获取历史纪录
     * *
     * *
     */
    private List<UserItem> loadHistory() {
        List<UserItem> origin = null;
        String jsonStr = loadString(historyKey, "");
        // A blank or missing entry leaves origin null, so callers must handle null as well as an
        // empty list.
        if (!StringUtils.isBlank(jsonStr)) {
            origin = new Gson().fromJson(jsonStr,
                    new TypeToken<List<UserItem>>() {
                    }.getType());
        }
        return origin;
    }

    public List<UserItem> getAllUsers() {
        List<UserItem> origin = loadHistory();
        if (origin != null && origin.size() > 0) {
            for (int i = 0; i < origin.size(); i++) {
                UserItem item = origin.get(i);
                // Each decoded password is written back into the list copy that was just parsed,
                // not into stored preferences.
                item.pwd = CommonUtils.base64Decode(item.pwd);
                origin.set(i, item);
            }
        } else {
            // An empty list is turned into null, so callers see null for both "no history" and
            // "empty history".
            origin = null;
        }
        return origin;
    }

    public UserItem getLatestUser() {
        UserItem user = null;
        // The newest account is at index 0 because saveUser always puts the latest login first.
        List<UserItem> all = getAllUsers();
        if (all != null && all.size() > 0)
            user = all.get(0);

        return user;
    }

    /**
     * Returns an empty string when there is no history; otherwise the JSON-style text from
     * UserItem.toString, which leaves out the password.
     */
    public String getLatestUserInfo() {
        String userinfo = "";
        UserItem user = getLatestUser();
        if (user != null)
            userinfo = user.toString();
        return userinfo;
    }

    /**
     * The index must match the order returned by getAllUsers and lie between 0 and size minus 1;
     * nothing is written when the history is empty.
     */
    public void removeUser(int i) {
        List<UserItem> origin = loadHistory();
        if (origin != null && origin.size() > 0) {
            origin.remove(i);
            saveString(historyKey, new Gson().toJson(origin));
        }
    }

    public void setLoginState(boolean isLogin) {
        SharedPreferences share = appContext.getSharedPreferences("userInfo", appContext.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean("loginState", isLogin);
        // apply writes in the background, unlike the commit used for the history list.
        edit.apply();
    }

    public boolean isLoggedIn() {
        SharedPreferences share = appContext.getSharedPreferences("userInfo", appContext.MODE_PRIVATE);
        return share.getBoolean("loginState", false);
    }

}
