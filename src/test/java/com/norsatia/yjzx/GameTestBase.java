package com.norsatia.yjzx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pritario.common.UserHistoryStore;
import com.pritario.login.LoginManager;
import com.pritario.login.PayManager;
import com.pritario.util.VolleyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        setStatic(MainActivity.class, "mProxy", null);
        setStatic(UserHistoryStore.class, "instance", null);
        setStatic(VolleyManager.class, "instance", null);
        setStatic(LoginManager.class, "instance", null);
        setStatic(PayManager.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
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

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
