package com.pritario.interfaceListener;

/**
 * The game's listener for init, login and logout results.
 */
public interface UserCallback {
    void onInitSuccess();

    void onInitError(String msg);

    void onLoginSuccess(String userInfo);

    void onLoginError(String msg);

    void onLogoutSuccess();
}
