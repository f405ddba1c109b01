/*
 * Wraps the su shell from ShellUtils. installSilent runs pm install -r on a file and reduces the
 * exit code and output to one of two constants; reboot sends reboot.
 */
package com.raltelio.xuanwu.android.tvapp.installapk;

import android.content.Context;

import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

import java.io.File;

/**
 * Installs packages and reboots the device through the root shell.
 */
public class PackageUtils {
    private static final String TAG = "PackageUtils";
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED = -1;

    /**
     * pm install -r of the file; INSTALL_SUCCEEDED when pm reports Success.
     */
    public static int installSilent(Context context, String filePath) {
        // A missing path, or one that names a directory, fails without starting a shell.
        if (filePath == null || !new File(filePath).isFile()) {
            LogUtil.e(TAG, "no file to install: " + filePath);
            return INSTALL_FAILED;
        }
        // The path is single-quoted so spaces survive the shell. -r replaces an installed package
        // of the same name.
        ShellUtils.CommandResult result = ShellUtils.execCommand("pm install -r '" + filePath + "'");
        LogUtil.e(TAG, "pm install " + filePath + ": " + result.result + " " + result.output.trim());
        // Both conditions are needed: exit code 0 and "Success" in the combined output.
        if (result.result == 0 && result.output.contains("Success")) {
            return INSTALL_SUCCEEDED;
        }
        return INSTALL_FAILED;
    }

    public static void reboot(Context context) {
        ShellUtils.execCommand("reboot");
    }
}
