/*
 * Starts crash reporting once per process, before any activity runs, and tags every report with
 * this device's TV_UID.
 */
package com.raltelio.xuanwu.android.tvapp;

import android.app.Application;

import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;
import com.tencent.bugly.crashreport.CrashReport;

public class XuanWuApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        CrashReport.setUserId(this, ConstantUtil.getTV_UID(this));
    }
}
