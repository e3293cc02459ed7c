/*
 * Downloads one URL on whichever thread runs it. The response is streamed into a file in the app's
 * external files folder, named after the URL's last path segment, and each stage is reported to
 * the handler. A second instance built with stop true shares the static flag with the running one:
 * its run only sets the flag, and the copy loop checks that flag after every read. On a stop or on
 * any exception, the partial file is deleted.
 */
package com.norsatia.downloaddialog;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into the app's external files folder, reporting to the handler: 1 before it
 * starts, 2 with the percent in obj, 8 when done, 4 when stopped, 16 on failure. Built with
 * stop true, it only asks the running download to stop.
 */
public class DownLoadRunnable implements Runnable {
    /**
     * Static and volatile, so a flag set by the stop instance on another thread is seen by the
     * running loop; one flag serves every download at once.
     */
    private static volatile boolean stopRequested = false;

    private final Context context;
    private final String url;
    private final Handler handler;
    private final boolean stop;

    public DownLoadRunnable(Context context, String url, Handler handler, boolean stop) {
        this.context = context;
        this.url = url;
        this.handler = handler;
        this.stop = stop;
    }

    @Override
    public void run() {
        if (stop) {
            stopRequested = true;
            return;
        }
        // Cleared before starting, so a stop left over from an earlier download does not end this
        // one at once.
        stopRequested = false;
        handler.sendEmptyMessage(1);
        File file = null;
        try {
            file = new File(context.getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // This is -1 when the server sends no length; percent then stays 0 for the whole copy.
            long total = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) >= 0 && !stopRequested) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: 196608 of 524288 bytes gives 19660800 / 524288 = 37; long
                    // arithmetic keeps done * 100 from overflowing on large files.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Only a change of whole percent is posted, which caps progress messages at
                    // about a hundred and one.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        handler.sendMessage(handler.obtainMessage(2, percent));
                    }
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
            if (stopRequested) {
                file.delete();
                handler.sendEmptyMessage(4);
            } else {
                handler.sendEmptyMessage(8);
            }
        } catch (Exception e) {
            if (file != null) file.delete();
            handler.sendEmptyMessage(16);
        }
    }
}
