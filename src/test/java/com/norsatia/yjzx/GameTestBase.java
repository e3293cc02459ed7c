package com.norsatia.yjzx;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.pritario.activity.QYMainActivity;

import com.pritario.common.UserHistoryStore;
import com.pritario.login.LoginManager;
import com.pritario.login.PayManager;
import com.pritario.util.CommonUtils;
import com.pritario.util.ResourceUtils;
import com.pritario.util.VolleyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stub.server.AccountServer;

/**
 * Starts the account server stand-in, and the app as Android does (launcher, then MainActivity) with a proxy that records what
 * reaches the game, after resetting the app's process-wide statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected final List<String[]> callbacks = new ArrayList<>();
    protected ActivityController<MainActivity> game;
    protected AccountServer server;

    @Before
    public void resetStatics() throws Exception {
        server = AccountServer.start();
        setStatic(ToolActivity.class, "_isInitConfig", false);
        setStatic(MainActivity.class, "mTips", null);
        setStatic(MainActivity.class, "mTipIndex", 0);
        setStatic(MainActivity.class, "mProxy", null);
        setStatic(UserHistoryStore.class, "instance", null);
        setStatic(VolleyManager.class, "instance", null);
        setStatic(LoginManager.class, "instance", null);
        setStatic(PayManager.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    /**
     * Stops the splash tips timer a test's game left running, and cancels the requests it left in
     * flight, so that neither reaches a later test's app.
     */
    @After
    public void stopWhatIsLeftRunning() throws Exception {
        Field field = MainActivity.class.getDeclaredField("mTimer");
        field.setAccessible(true);
        if (field.get(null) != null) ((Timer) field.get(null)).cancel();
        field = VolleyManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object volley = field.get(null);
        if (volley == null) return;
        field = VolleyManager.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        ((RequestQueue) field.get(volley)).cancelAll(request -> true);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected MainActivity startGame() {
        ActivityController<QYFirstActivity> first = Robolectric.buildActivity(QYFirstActivity.class).setup();
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        game = Robolectric.buildActivity(MainActivity.class, next).setup();
        game.get().SetProxy((funcName, jsonStr) -> callbacks.add(new String[]{funcName, jsonStr}));
        return game.get();
    }

    /** The JSON of the last callback of that name, or null. */
    protected String lastCallback(String funcName) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i)[0].equals(funcName)) return callbacks.get(i)[1];
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, moving its clock on 50 ms a step, for up
     * to ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS);
    }

    /** Stores a user the server knows as signed in, as a finished login leaves it. */
    protected JSONObject signIn(String username, String password) throws Exception {
        JSONObject user = server.addUser(username, password);
        CommonUtils.saveUserInfo(RuntimeEnvironment.getApplication(), password, user.toString());
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("isActive", true).commit();
        return user;
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected static Intent nextStarted() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = app.getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    /** Waits for the app to open an account page, checks which, and runs it. */
    protected static QYMainActivity nextPage(String page) throws InterruptedException {
        Intent intent = nextStarted();
        assertEquals(intent.toString(), page, intent.getStringExtra("activityTypeEnum"));
        return Robolectric.buildActivity(QYMainActivity.class, intent).setup().get();
    }

    /** Opens an account page the way CommonUtils.startMainActivity does. */
    protected static QYMainActivity openPage(String page) throws InterruptedException {
        CommonUtils.startMainActivity(RuntimeEnvironment.getApplication(), page);
        return nextPage(page);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Activity activity, String name) {
        return (T) activity.findViewById(ResourceUtils.getViewId(activity, name));
    }

    protected static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    protected static void type(Activity activity, String name, String text) {
        ((EditText) view(activity, name)).setText(text);
    }

    protected static void click(Activity activity, String name) {
        assertTrue(name + " clickable", view(activity, name).performClick());
    }

    /** Presses and releases the back key, as the device hands them to the activity. */
    protected static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
