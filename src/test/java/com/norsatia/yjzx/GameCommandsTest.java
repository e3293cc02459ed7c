package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/** The game's ExecCmd commands that reach the device: reports, battery, network, exit, restart, clipboard, keys. */
public class GameCommandsTest extends GameTestBase {

    /**
     * Returns the Robolectric application's system service; the tests configure that object's
     * shadow.
     */
    private static Object service(String name) {
        return RuntimeEnvironment.getApplication().getSystemService(name);
    }

    @Test
    public void loginReportSendsRoleForStoredUser() throws Exception {
        JSONObject user = signIn("player1", "secret1");
        MainActivity main = startGame();
        // The role name has spaces, an ampersand, a hash and non-ASCII text, so the test shows it
        // reaches the server unchanged.
        main.ExecCmd("UploadUserData", "{\"type\":\"loginReport\",\"sid\":\"s1\",\"roleid\":\"r1\",\"rolename\":\"勇者 & 法师 #1\"}");
        waitFor(() -> server.reports.size() == 1);
        JSONObject report = server.reports.get(0);
        assertEquals(user.getString("id"), report.getString("uid"));
        assertEquals("s1", report.getString("sid"));
        assertEquals("r1", report.getString("roleid"));
        assertEquals("勇者 & 法师 #1", report.getString("rolename"));
        // gid 1001 and chid 1 are not in the command's JSON, and regtime is the stored user's
        // instime.
        assertEquals("1001", report.getString("gid"));
        assertEquals("1", report.getString("chid"));
        assertEquals(user.getString("instime"), report.getString("regtime"));
    }

    @Test
    public void otherUploadsLogReportErrorsOrReturnTheException() throws Exception {
        signIn("player1", "secret1");
        MainActivity main = startGame();
        // A registerReport sends nothing to the server; it only logs under the package tag.
        main.ExecCmd("UploadUserData", "{\"type\":\"registerReport\",\"sid\":\"s1\"}");
        waitFor(() -> ShadowLog.getLogsForTag("com.norsatia.yjzx").stream().anyMatch(l -> l.msg.equals("请求注册上报,sid=s1")));
        // A loginReport without roleid gives an Error callback that names roleid, and the server
        // gets no report.
        main.ExecCmd("UploadUserData", "{\"type\":\"loginReport\",\"sid\":\"s1\"}");
        waitFor(() -> lastCallback("Error") != null);
        assertTrue(lastCallback("Error").contains("\"IsSuccess\":\"false\""));
        assertTrue(lastCallback("Error").contains("roleid"));
        assertTrue(server.reports.isEmpty());
        // Malformed JSON passed straight to sdkInterface returns the exception's text instead of
        // throwing.
        assertTrue(MainActivity.sdkInterface.UploadUserData("{bad").startsWith("org.json.JSONException"));
    }

    @Test
    public void batteryBroadcastsReachTheGameThroughOneReceiver() throws Exception {
        MainActivity main = startGame();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 80)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB);
        // Starting the listener twice with different intervals still leaves one registered
        // receiver.
        main.ExecCmd("StartListenerBattery", "{\"interval\":\"1000\"}");
        main.ExecCmd("StartListenerBattery", "{\"interval\":\"2000\"}");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery).size());
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        waitFor(() -> lastCallback("Battery") != null);
        // Level 40 of scale 80 gives percent 50; status 2 is BATTERY_STATUS_CHARGING and
        // chargePlug 2 is BATTERY_PLUGGED_USB, both passed through as strings.
        JSONObject state = new JSONObject(new JSONObject(lastCallback("Battery")).getString("JsonStr"));
        assertEquals("40", state.getString("current"));
        assertEquals("80", state.getString("total"));
        assertEquals("50", state.getString("percent"));
        assertEquals("2", state.getString("status"));
        assertEquals("2", state.getString("chargePlug"));
        // One broadcast gives exactly one Battery callback, so the second start added no extra
        // receiver.
        assertEquals(1, callbacks.stream().filter(c -> c[0].equals("Battery")).count());
    }

    /**
     * A negative connection means no active network; the network type is set before the signal
     * strength, and setting the strength fires the listener this method waits on. It returns the
     * parsed JsonStr, or null when IsSuccess is false.
     */
    private JSONObject signal(int connection, int networkType, CellSignalStrength... strengths) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) service(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connection < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, connection, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager tm = (TelephonyManager) service(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkType(networkType);
        // Callbacks are cleared before the strength changes, so lastCallback cannot return one
        // from an earlier call.
        callbacks.clear();
        SignalStrength strength = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(strengths)).build();
        shadowOf(tm).setSignalStrength(strength);
        waitFor(() -> lastCallback("MobNetWork") != null);
        JSONObject callback = new JSONObject(lastCallback("MobNetWork"));
        return callback.getString("IsSuccess").equals("true") ? new JSONObject(callback.getString("JsonStr")) : null;
    }

    @Test
    public void signalChangesReportTypeLevelAndBars() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(-45);
        shadowOf((WifiManager) service(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        MainActivity main = startGame();
        main.ExecCmd("StartListenMobNetwork", "");

        // Wifi is reported with the wifi RSSI of -45 as its signalLevel, not a cell value.
        JSONObject wifi = signal(ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals("wifi", wifi.getString("xType"));
        assertEquals(-45, wifi.getInt("signalLevel"));
        assertEquals(3, wifi.getInt("iconLevel"));

        // GPRS maps to 2g and reports the GSM RSSI of -93; in this set of cases every value gives
        // iconLevel 3.
        JSONObject g2 = signal(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS,
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-93).build());
        assertEquals("2g", g2.getString("xType"));
        assertEquals(-93, g2.getInt("signalLevel"));
        assertEquals(3, g2.getInt("iconLevel"));

        // UMTS maps to 3g and reports the WCDMA RSCP of -105.
        JSONObject g3 = signal(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS,
                CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-105).build());
        assertEquals("3g", g3.getString("xType"));
        assertEquals(-105, g3.getInt("signalLevel"));
        assertEquals(3, g3.getInt("iconLevel"));

        // LTE maps to 4g and reports the RSRP of -100.
        JSONObject g4 = signal(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE,
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build());
        assertEquals("4g", g4.getString("xType"));
        assertEquals(-100, g4.getInt("signalLevel"));
        assertEquals(3, g4.getInt("iconLevel"));

        // Without an active network the callback fails and signal returns null, even though the
        // network type is LTE.
        assertNull(signal(-1, TelephonyManager.NETWORK_TYPE_LTE));
    }

    @Test
    public void exitFinishesAndKillsTheProcess() {
        MainActivity main = startGame();
        // Exit both finishes the activity and kills the app's own process.
        main.ExecCmd("Exit", "");
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void restartSetsLauncherAlarmThenEndsOnlyForWholeDelay() throws Exception {
        MainActivity main = startGame();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service(Context.ALARM_SERVICE));
        // A delay of "1500.0" is not a whole number, so no alarm is set and the game keeps
        // running.
        main.ExecCmd("DoRestart", "{\"delay\":\"1500.0\"}");
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(main.isFinishing());

        long before = System.currentTimeMillis();
        main.ExecCmd("DoRestart", "{\"delay\":\"1500\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // An RTC alarm is set 1500 ms after the call, so its trigger time lies between the clock
        // before the call plus 1500 and the clock now plus 1500.
        assertTrue(alarm.getTriggerAtMs() >= before + 1500 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1500);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        // The alarm relaunches QYFirstActivity, the launcher activity that startGame also builds
        // first.
        assertEquals(QYFirstActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void clipboardKeepsCopiedText() throws Exception {
        MainActivity main = startGame();
        // Before anything is copied the clipboard command returns an empty string.
        assertEquals("", main.ExecCmd("GetClipboardText", ""));
        main.ExecCmd("CopyTextToClipboard", "player-10001");
        waitFor(() -> true);
        assertEquals("player-10001", main.ExecCmd("GetClipboardText", ""));
    }

    @Test
    public void keysReachTheGameAndLifecycleReachesAnalytics() throws Exception {
        MainActivity main = startGame();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // KEYCODE_VOLUME_UP is 24, passed to the game as JsonStr.
        assertEquals("{\"JsonStr\":\"24\",\"IsSuccess\":\"true\"}", lastCallback("OnKeyDown_Native"));

        // The log is cleared so that only this pause and resume appear, in that order, under
        // TeaAgent.
        ShadowLog.clear();
        game.pause();
        game.resume();
        assertEquals(Arrays.asList("onPause " + MainActivity.class.getName(), "onResume " + MainActivity.class.getName()),
                ShadowLog.getLogsForTag("TeaAgent").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList()));
        // START_APP is logged under GDTAction during this pause and resume.
        assertTrue(ShadowLog.getLogsForTag("GDTAction").stream().anyMatch(l -> l.msg.equals("START_APP")));
    }
}
