/*
 * Tests the custom splash that MainActivity puts over its content, and the AppConfig.json settings
 * that ToolActivity reads. writeLocalConfig writes an AppConfig.json into the app's local folder;
 * its keys take precedence over the asset file's, and keys it lacks still come from the asset. The
 * file is read as one key:value per line, with comment and blank lines skipped. field reads
 * MainActivity's private fields by reflection to reach the splash handler and the timer.
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The custom splash and AppConfig.json, with its local override. */
public class SplashConfigTest extends GameTestBase {

    private static final String[] TIPS = {"小提示：每日登录可领取奖励", "小提示：组队挑战副本收益更高", "小提示：记得绑定手机号保护账号安全"};

    private static void writeLocalConfig(String text) throws Exception {
        // The folder comes from ToolActivity.GetLocalFile and may not exist yet, hence mkdirs.
        File dir = new File(ToolActivity.GetLocalFile(RuntimeEnvironment.getApplication()));
        dir.mkdirs();
        Files.write(new File(dir, "AppConfig.json").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static ViewGroup content(MainActivity main) {
        return main.findViewById(android.R.id.content);
    }

    private static Object field(Object owner, String name) throws Exception {
        // Always looks the field up on MainActivity; a null owner reads a static field, as with
        // mTimer.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void splashShowsTipsInTurnAndHides() throws Exception {
        MainActivity main = startGame();
        RelativeLayout splash = (RelativeLayout) content(main).getChildAt(0);
        assertTrue(splash.getChildAt(0) instanceof ImageView);
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
        TextView tip = (TextView) splash.getChildAt(1);
        // The splash holds an image, then a text view that starts on the first tip.
        assertEquals(TIPS[0], tip.getText().toString());

        waitFor(() -> tip.getText().toString().equals(TIPS[1])); // the 4 s timer
        // Message 2 advances the tip, so two sends from TIPS[1] pass TIPS[2] and wrap back to
        // TIPS[0].
        Handler handler = (Handler) field(main, "handler");
        handler.sendEmptyMessage(2);
        handler.sendEmptyMessage(2);
        waitFor(() -> tip.getText().toString().equals(TIPS[0]));

        // Hiding the splash sets it GONE and leaves the static timer null.
        main.ExecCmd("HideCustomSplash", "");
        waitFor(() -> splash.getVisibility() == View.GONE);
        assertNull(field(null, "mTimer"));
    }

    @Test
    public void localConfigOverridesAssetSkipsCommentsAndSwitchesLogging() throws Exception {
        // Turns the splash and Java logging off, and sets a URL value whose later colons must stay
        // part of the value.
        writeLocalConfig("# local settings\n\nuseNewSplash:false\nprintJavaLog:false\nresUrl:https://cdn.example:8443/res\n");
        MainActivity main = startGame();
        assertEquals(0, content(main).getChildCount());
        assertEquals("false", ToolActivity.GetAppConfig(main, "useNewSplash", "true"));
        assertEquals("platformSDK_QYSDK", ToolActivity.GetAppConfig(main, "platformSDK", ""));
        assertEquals("https://cdn.example:8443/res", ToolActivity.GetAppConfig(main, "resUrl", ""));
        // A comment line is never read as a key, so the default comes back.
        assertEquals("none", ToolActivity.GetAppConfig(main, "# local settings", "none"));
        assertEquals("none", ToolActivity.GetAppConfig(main, "missing", "none"));

        ToolActivity.Logger("quiet marker");
        assertFalse(ShadowLog.getLogsForTag("com.norsatia.yjzx").stream().anyMatch(l -> l.msg.equals("quiet marker")));
        // Clearing _isInitConfig makes the next GetAppConfig read the local file again, and the
        // new file turns logging back on.
        setStatic(ToolActivity.class, "_isInitConfig", false);
        writeLocalConfig("printJavaLog:true\n");
        ToolActivity.GetAppConfig(main, "platformSDK", "");
        ToolActivity.Logger("loud marker");
        assertTrue(ShadowLog.getLogsForTag("com.norsatia.yjzx").stream().anyMatch(l -> l.msg.equals("loud marker")));
    }

    @Test
    public void badSplashSettingsLeaveSplashOffAndGameRunning() throws Exception {
        // Each bad value runs on freshly reset statics and callbacks; the splash must stay off
        // while DoInit still succeeds.
        for (String bad : new String[]{"splashBackColor:#ffffff\n", "splashScaleType:STRETCH\n"}) {
            resetStatics();
            callbacks.clear();
            writeLocalConfig(bad);
            MainActivity main = startGame();
            assertEquals(bad, 0, content(main).getChildCount());
            main.ExecCmd("DoInit", "");
            assertEquals("{\"JsonStr\":\"1\",\"IsSuccess\":\"true\"}", lastCallback("DoInit"));
        }
    }
}
