/*
 * The service that checks for, downloads and silently installs a newer build. Each start builds a
 * new InternetUtilForInstall with this service's handler and starts the check. The download cases
 * start the download, and 1005 installs the file named from versionNameNew. The no-update and
 * failure cases stop the service. START_NOT_STICKY means the system does not restart it after it
 * is killed.
 */
package com.raltelio.xuanwu.android.tvapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.raltelio.xuanwu.android.tvapp.installapk.InstallApkUtil;
import com.raltelio.xuanwu.android.tvapp.internet.InternetUtilForInstall;
import com.raltelio.xuanwu.android.tvapp.util.FileOperation;
import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

import java.io.File;

/**
 * The nightly update: checks for a newer build, downloads it and installs it silently. It stops
 * itself when there is none or the download fails.
 */
public class InstallAppService extends Service {
    private static final String TAG = "InstallAppService";
    private InternetUtilForInstall mInternetUtil;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1007:
                case 1008:
                    mInternetUtil.downloadAPK((String) msg.obj);
                    break;
                case 1005:
                    // getName drops any directory part: a versionNameNew of "a/1.2" gives
                    // "1.2.apk", which is then looked for under MYLOG_PATH_SDCARD_DIR.
                    String apk = new File(mInternetUtil.versionNameNew + ".apk").getName();
                    LogUtil.e(TAG, "install " + apk);
                    InstallApkUtil.install(FileOperation.MYLOG_PATH_SDCARD_DIR + apk, InstallAppService.this);
                    break;
                case 1006:
                case 1009:
                    LogUtil.e(TAG, "no update installed, stop");
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.e(TAG, "check for an update");
        // A new instance for each start, so no state carries over between checks.
        mInternetUtil = new InternetUtilForInstall(this, mHandler);
        mInternetUtil.checkVersion();
        return START_NOT_STICKY;
    }
}
