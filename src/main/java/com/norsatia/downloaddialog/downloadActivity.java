/*
 * Shows a horizontal progress bar and a percent text, and on creation starts a DownLoadRunnable on
 * a new thread. The URL is the one stored statically by SetLoadUrl, so SetLoadUrl must be called
 * before the window opens. The runnable's messages arrive on the main thread through the handler,
 * which updates the two views.
 */
package com.norsatia.downloaddialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A window that downloads the URL set by SetLoadUrl and shows its progress.
 */
public class downloadActivity extends Activity {
    /**
     * Static, so it can be set before any instance exists and is read by the next onCreate.
     */
    private static String mLoadUrl;
    private ProgressBar mProgressBar;
    private TextView mPercentText;

    public static void SetLoadUrl(String url) {
        mLoadUrl = url;
    }

    /**
     * Bound to the main looper, so messages posted from the download thread touch the views only
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Code 2 carries the whole percent boxed in obj, and 8 fills the bar. Codes 4
            // (stopped) and 16 (failed) both show the failure text, and code 1 falls through every
            // case unhandled.
            case 2:
                mProgressBar.setProgress((int) msg.obj);
                mPercentText.setText(msg.obj + "%");
                break;
            case 8:
                mProgressBar.setProgress(100);
                mPercentText.setText("下载完成");
                break;
            case 4:
            case 16:
                mPercentText.setText("下载失败");
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 40, 40, 40);
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        layout.addView(mProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mPercentText = new TextView(this);
        mPercentText.setText("0%");
        layout.addView(mPercentText);
        setContentView(layout);
        new Thread(new DownLoadRunnable(this, mLoadUrl, mHandler, false)).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only closes the window; no stop instance is sent, so the download thread keeps
            // running.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
