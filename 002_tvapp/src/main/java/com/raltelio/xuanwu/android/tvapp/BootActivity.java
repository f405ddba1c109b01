/*
 * Runs the update check when the app starts. onCreate records the screen orientation, then gives
 * InternetUtil this activity and mHandler and starts the check. Every result comes back as a
 * message to the handler on the main thread. A download case creates the progress dialog that the
 * later progress and completion messages use, so those messages must follow it. The no-update and
 * failure cases open MainActivity.
 */
package com.raltelio.xuanwu.android.tvapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.raltelio.xuanwu.android.tvapp.internet.InternetUtil;
import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;
import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

/**
 * Checks for an update. A newer build is downloaded (with its progress shown) and handed to the
 * installer by InternetUtil; with no update, or when the check or the download fails,
 * MainActivity opens.
 */
public class BootActivity extends Activity {
    private static final String TAG = "BootActivity";
    private InternetUtil mInternetUtil;
    private ProgressDialog mProgressDialog;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the dialog calls below run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1007:
                case 1008:
                    LogUtil.e(TAG, "new version, download " + msg.obj);
                    // Cases 1010 and 1005 use the dialog made here, so they only work after a 1007
                    // or 1008 message.
                    mProgressDialog = new ProgressDialog(BootActivity.this);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMax(100);
                    mProgressDialog.show();
                    mInternetUtil.downloadAPK((String) msg.obj);
                    break;
                case 1010:
                    // msg.obj must be an Integer. With setMax(100), a value of 40 fills 40% of the
                    // bar.
                    mProgressDialog.setProgress((Integer) msg.obj);
                    break;
                case 1005:
                    LogUtil.e(TAG, "download done, handed to the installer");
                    mProgressDialog.dismiss();
                    // Only finishes, without opening MainActivity; the installer that InternetUtil
                    // started takes over.
                    finish();
                    break;
                case 1006:
                case 1009:
                    startActivity(new Intent(BootActivity.this, MainActivity.class));
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // getRealMetrics includes the system bars. The flag is set before the check, so it is
        // ready whichever path follows.
        ConstantUtil.IsLandscape = dm.widthPixels > dm.heightPixels;
        mInternetUtil = new InternetUtil(this, mHandler);
        mInternetUtil.checkVersion();
    }
}
