/*
 * Handles the boot-completed broadcast by writing a log line and nothing more; any other action is
 * ignored, and no activity or service is started here.
 */
package com.raltelio.xuanwu.android.tvapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

public class XuanWuBroadcastReceiver extends BroadcastReceiver {
    private String ACTION = "android.intent.action.BOOT_COMPLETED";
    private String TAG = "XuanWuBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION)) {
            LogUtil.e(TAG,"接收到开机广播》》》》》》");
        }
    }
}
