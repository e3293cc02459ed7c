package com.norsatia.yjzx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.provider.Settings;

import com.pritario.QYSDK;
import com.pritario.activity.QYMainActivity;
import com.pritario.common.UserHistoryStore;
import com.pritario.interfaceListener.UserCallback;
import com.pritario.login.LoginManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The SDK's init and the game's Login up to the first page or the Login callback. */
public class InitLoginTest extends GameTestBase {

    @Test
    public void initWithoutGameidFailsAndLoginThenDoesNothing() throws Exception {
        MainActivity main = startGame();
        // The LoginManager's existing callback is read by reflection, so that init can be run
        // again with the same listener.
        Field field = LoginManager.class.getDeclaredField("callback");
        field.setAccessible(true);
        // An sdkConfig.ini that cannot be read gives a blank gameid.
        ContextWrapper noConfig = new ContextWrapper(main) {
            @Override
            public AssetManager getAssets() {
                return null;
            }
        };
        // Init runs on a context whose getAssets returns null, which leaves the config unread.
        QYSDK.init(noConfig, (UserCallback) field.get(LoginManager.getInstance()));

        main.ExecCmd("DoInit", "");
        // DoInit then reports failure with code 2.
        assertEquals("{\"JsonStr\":\"2\",\"IsSuccess\":\"false\"}", lastCallback("DoInit"));
        main.ExecCmd("Login", "");
        waitFor(() -> true);
        // After the failed init, Login asks for no permission and starts no activity.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firstLoginAsksPermissionsActivatesAndOpensQuickLogin() throws Exception {
        MainActivity main = startGame();
        main.ExecCmd("Login", "");
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request code is 100, and only these two permissions are asked for, even though
        // grantPermissions also grants SEND_SMS.
        assertEquals(100, request.requestCode);
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(asked, request.requestedPermissions);

        grantPermissions();
        // The result is delivered with both permissions granted and the same request code 100.
        main.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        nextPage("FastLoginActivity");
        SharedPreferences sp = main.getSharedPreferences("userInfo", 0);
        // A finished first login marks the install active and stores chid 1.
        assertTrue(sp.getBoolean("isActive", false));
        assertEquals("1", sp.getString("chid", ""));
    }

    @Test
    public void deniedPermissionsOpenSettingsAndEndTheGame() throws Exception {
        MainActivity main = startGame();
        main.ExecCmd("Login", "");
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        // Denying one of the two permissions is enough to send the player to settings.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens on the app's own package.
        assertEquals("package:com.norsatia.yjzx", settings.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void returningUserWithValidFlagLogsInWithoutPage() throws Exception {
        grantPermissions();
        JSONObject user = signIn("player1", "secret1");
        MainActivity main = startGame();
        main.ExecCmd("Login", "");
        waitFor(() -> lastCallback("Login") != null);

        JSONObject login = new JSONObject(lastCallback("Login"));
        assertEquals("true", login.getString("IsSuccess"));
        JSONObject info = new JSONObject(login.getString("JsonStr"));
        assertEquals(user.getString("id"), info.getString("id"));
        // The Login callback carries the stored user's id and logflag, and no page is started.
        assertEquals(user.getString("logflag"), info.getString("logflag"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void returningUserOpensLoginPageWhenFlagRefusedAndQuickLoginWhenLoggedOut() throws Exception {
        grantPermissions();
        signIn("player1", "secret1");
        server.addUser("player1", "secret1"); // a new session elsewhere: the stored flag is stale
        MainActivity main = startGame();
        main.ExecCmd("Login", "");
        // The server refuses the stale flag, so Login opens the login page.
        QYMainActivity login = nextPage("LoginActivity");
        pressBack(login); // a stored user may leave the page
        assertTrue(login.isFinishing());

        // Once the store is marked logged out, Login opens quick login instead of the login page.
        UserHistoryStore.getInstance(main).setLoginState(false);
        main.ExecCmd("Login", "");
        nextPage("FastLoginActivity");
        // None of these paths produced a Login callback.
        assertFalse(callbacks.stream().anyMatch(c -> c[0].equals("Login")));
    }
}
