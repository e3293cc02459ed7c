/*
 * Drives MainActivity's download commands against a loopback HTTP server. The server serves fixed
 * random bytes slowly enough to watch progress and to stop mid-way. Each test starts the game,
 * issues ExecCmd calls and reads the DownLoadAPK callbacks. It expects status 1 at the start, 2
 * for progress, 3 when done, 0 when stopped and 4 on failure. The saved file is compared byte for
 * byte with what was served.
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsatia.downloaddialog.downloadActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** SetDownLoadUrl, StartDownLoad, StopDownLoad and the download window, against a local file server. */
public class DownloadTest extends GameTestBase {
    /**
     * 512 KiB, served as sixteen 32 KiB chunks.
     */
    private static final byte[] APK = new byte[512 * 1024];
    private HttpServer files;
    private String url;

    @Before
    public void serveFile() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(APK);
        // Port 0 picks a free loopback port, and the real port is read back to build the URL.
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/files/game.apk", exchange -> {
            // Declaring the full length lets the client compute percentages.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < APK.length; i += 32 * 1024) {
                    out.write(APK, i, 32 * 1024);
                    out.flush();
                    // Sixteen chunks at 60 ms each take about a second, long enough for several
                    // progress steps and for a stop before the end.
                    Thread.sleep(60);
                }
            } catch (Exception e) {
                // Writing fails once the client disconnects after a stop, and closing the exchange
                // ends the handler.
                exchange.close();
            }
        });
        files.start();
        url = "http://127.0.0.1:" + files.getAddress().getPort() + "/files/game.apk";
    }

    @After
    public void stopServer() {
        files.stop(0);
    }

    private List<JSONObject> statuses() {
        return callbacks.stream().filter(c -> c[0].equals("DownLoadAPK")).map(c -> {
            try {
                JSONObject callback = new JSONObject(c[1]);
                // Successful callbacks wrap their payload as a JSON string under JsonStr, which is
                // parsed again. Failed callbacks are kept whole, and having no status field they
                // never match hasStatus.
                return callback.getString("IsSuccess").equals("true") ? new JSONObject(callback.getString("JsonStr")) : callback;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).collect(Collectors.toList());
    }

    private boolean hasStatus(String status) {
        return statuses().stream().anyMatch(s -> status.equals(s.optString("status")));
    }

    private File target() {
        // Same folder and name as DownLoadRunnable uses: the external files dir plus the URL's
        // last path segment.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game.apk");
    }

    @Test
    public void downloadReportsProgressAndKeepsTheFile() throws Exception {
        MainActivity main = startGame();
        main.ExecCmd("SetDownLoadUrl", "{\"url\":\"" + url + "\",\"showDialog\":\"false\"}");
        main.ExecCmd("StartDownLoad", "");
        waitFor(() -> hasStatus("2"));
        // A second start while the first is still running must be refused with error 0 and
        // IsSuccess false.
        main.ExecCmd("StartDownLoad", "");
        assertTrue(callbacks.stream().anyMatch(c -> c[1].equals("{\"JsonStr\":\"{\\\"error\\\":\\\"0\\\"}\",\"IsSuccess\":\"false\"}")));
        waitFor(() -> hasStatus("3"));

        List<JSONObject> statuses = statuses();
        // The first status must be the start, and the last the finish at 100.
        assertEquals("1", statuses.get(0).getString("status"));
        JSONObject last = statuses.get(statuses.size() - 1);
        assertEquals("3", last.getString("status"));
        assertEquals("100", last.getString("progress"));
        int progress = -1;
        // Progress values may never go down and must pass 0 before the end.
        for (JSONObject s : statuses) {
            if (s.optString("status").equals("2")) {
                assertTrue(s.getInt("progress") >= progress);
                progress = s.getInt("progress");
            }
        }
        assertTrue(progress > 0);
        assertArrayEquals(APK, Files.readAllBytes(target().toPath()));
        // Once the download has finished, it is no longer reported as running.
        assertEquals("false", main.ExecCmd("GetDownLoadState", ""));
    }

    @Test
    public void stopEndsTheDownloadAndRemovesThePartialFile() throws Exception {
        MainActivity main = startGame();
        main.ExecCmd("SetDownLoadUrl", "{\"url\":\"" + url + "\",\"showDialog\":\"false\"}");
        main.ExecCmd("StartDownLoad", "");
        waitFor(() -> hasStatus("2"));
        main.ExecCmd("StopDownLoad", "");
        waitFor(() -> hasStatus("0"));
        // Waits longer than the whole serve time, so a download that kept going would have reached
        // status 3 by now.
        Thread.sleep(1200);
        waitFor(() -> true);
        assertFalse(hasStatus("3"));
        // The stopped download's partial file must be gone.
        assertFalse(target().exists());
    }

    @Test
    public void badUrlOrMissingKeyReportFailure() throws Exception {
        MainActivity main = startGame();
        // Without the showDialog key, the command fails at once, before any download.
        main.ExecCmd("SetDownLoadUrl", "{\"url\":\"" + url.replace("/files/", "/missing/") + "\"}");
        assertTrue(lastCallback("DownLoadAPK").contains("\"IsSuccess\":\"false\""));
        main.ExecCmd("SetDownLoadUrl", "{\"url\":\"" + url.replace("/files/", "/missing/") + "\",\"showDialog\":\"false\"}");
        main.ExecCmd("StartDownLoad", "");
        // The server answers 404 for the missing path, which must end in status 4.
        waitFor(() -> hasStatus("4"));
        // Gives the failed run time to end before the next start.
        Thread.sleep(300);
        // A URL ending in '/' names no file to save to and must fail too, for two failures in all.
        main.ExecCmd("SetDownLoadUrl", "{\"url\":\"http://127.0.0.1:" + files.getAddress().getPort() + "/\",\"showDialog\":\"false\"}");
        main.ExecCmd("StartDownLoad", "");
        waitFor(() -> statuses().stream().filter(s -> s.optString("status").equals("4")).count() == 2);
    }

    @Test
    public void windowShowsProgressToTheEnd() throws Exception {
        MainActivity main = startGame();
        main.ExecCmd("SetDownLoadUrl", "{\"url\":\"" + url + "\",\"showDialog\":\"true\"}");
        main.ExecCmd("StartDownLoad", "");
        Intent intent = nextStarted();
        assertEquals(downloadActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric builds the window from the started intent; setup runs onCreate, which starts
        // the download thread.
        downloadActivity window = Robolectric.buildActivity(downloadActivity.class, intent).setup().get();
        // Children 0 and 1 follow the order in which downloadActivity.onCreate adds the bar and
        // the text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        ProgressBar bar = (ProgressBar) layout.getChildAt(0);
        TextView text = (TextView) layout.getChildAt(1);
        // Waits for the completion text that message 8 sets.
        waitFor(() -> text.getText().toString().equals("下载完成"));
        assertEquals(100, bar.getProgress());
        assertArrayEquals(APK, Files.readAllBytes(target().toPath()));
    }
}
