package com.norsatia.yjzx;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Crash reporting through Bugly, with the app id from AppConfig.json (buglyAppId).
 */
public class TencentBugly {
    public static void InitBugly() {
        String appId = ToolActivity.GetAppConfig(MainActivity.mContext, "buglyAppId", "");
        CrashReport.initCrashReport(MainActivity.mContext.getApplicationContext(), appId, false);
    }
}
