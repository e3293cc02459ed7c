package com.norsatia.yjzx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stub.server.AccountServer;

/**
 * Plays the Unity game's part: starts the app from its launcher, hands in a CSharpProxy that
 * prints every callback, and sends the ExecCmd commands of the file named by -Dcommands (one
 * "FuncName jsonStr" a line), printing each return value and each activity the app starts.
 * Run: mvn -q test -Dtest=UnityHostExample -Dcommands=commands.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        AccountServer.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The player allows the permissions the SDK asks for.
        app.grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.SEND_SMS");

        Robolectric.buildActivity(QYFirstActivity.class).setup();
        Intent gameIntent = app.getNextStartedActivity();
        print(gameIntent);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, gameIntent).setup().get();
        main.SetProxy((funcName, jsonStr) -> System.out.println("callback " + funcName + " " + jsonStr));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            String[] parts = line.trim().split(" ", 2);
            String result = main.ExecCmd(parts[0], parts.length > 1 ? parts[1] : "");
            System.out.println("ExecCmd " + parts[0] + " returned \"" + result + "\"");
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Intent started; (started = app.getNextStartedActivity()) != null; ) print(started);
        }
    }

    private static void print(Intent intent) {
        String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
        System.out.println("started " + target + " " + (intent.getExtras() != null ? intent.getExtras().toString() : "{}"));
    }
}
