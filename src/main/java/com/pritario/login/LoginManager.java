/*
 * Process-wide relay that forwards init, login and logout results to a single registered
 * UserCallback. Code elsewhere gets the shared instance, registers a callback with setCallback and
 * then calls the notify methods as results come in. Each setCallback replaces the previous
 * callback.
 */
package com.pritario.login;

import com.pritario.interfaceListener.UserCallback;

public class LoginManager {
    /**
     * volatile, together with the second null check inside the lock, makes sure threads racing in
     * getInstance all see one fully built instance.
     */
    private static volatile LoginManager instance;
    private UserCallback callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void setCallback(UserCallback callback) {
        this.callback = callback;
    }

    public void notifyInitSuccess() {
        // setCallback must have run before this and the other notify methods; notifyLoginError is
        // the only one that skips when no callback is set.
        callback.onInitSuccess();
    }

    public void notifyInitError(String error) {
        callback.onInitError(error);
    }


    public void notifyLoginSuccess(String json) {
        callback.onLoginSuccess(json);
    }

    public void notifyLoginError(String error) {
        if (callback != null) {
            callback.onLoginError(error);
        }
    }

    public void notifyLogoutSuccess() {
        callback.onLogoutSuccess();
    }

}
