/*
 * Fixes two folders on external storage and copies asset files into them. Both paths are built
 * once, when the class loads, and end with "/". copyFiles copies one asset folder flat into a
 * destination. Any IOException stops the remaining copies and is only logged.
 */
package com.raltelio.xuanwu.android.tvapp.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOperation {
    private static final String TAG = "FileOperation";
    /** Where the downloaded updates go. */
    public static final String MYLOG_PATH_SDCARD_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/XuanWu/";
    /** Where the assets folder installapp is copied out to. */
    public static final String INSTALL_APP_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/XuanWuInstall/";

    /**
     * Copies each file of the assets folder into destFolder (a path ending with "/").
     */
    public static void copyFiles(Context context, String assetFolder, String destFolder) {
        try {
            // The result of mkdirs is not checked; if the folder can't be made, the first open
            // fails and ends the copy.
            new File(destFolder).mkdirs();
            // list returns plain names, and nested folders are not walked.
            for (String name : context.getAssets().list(assetFolder)) {
                try (InputStream in = context.getAssets().open(assetFolder + "/" + name);
                     OutputStream out = new FileOutputStream(destFolder + name)) {
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "copy of assets/" + assetFolder + " failed: " + e);
        }
    }
}
