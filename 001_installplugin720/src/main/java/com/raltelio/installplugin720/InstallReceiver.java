/*
 * Writes the action of every broadcast it receives to the log under the same InstallApk tag that
 * MainActivity uses, and does nothing else with the intent.
 */
package com.raltelio.installplugin720;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallApk";


    public static final String ACTION_PACKAGE_INSTALL = "android.intent.action.PACKAGE_INSTALL";
    private static final String ACTION_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    private static final String ACTION_PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";
    public static final String ACTION_PACKAGE_INSTALLED = "com.xuanwu.installing";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Logged at error level so it shows under default log filters; a null action prints as
        // "null" through string concatenation.
        Log.e(TAG, "getAction:" + action);
    }
}
