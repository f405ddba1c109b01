/*
 * Static helpers for the device id, this app's version and looping video playback. getTV_UID works
 * out the id once and keeps it for the rest of the process, and the MQTT client uses it for both
 * its topic and its client id. The version lookups return 0 or "" when the package info can't be
 * read.
 */
package com.raltelio.xuanwu.android.tvapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.widget.VideoView;

import java.util.UUID;

public class ConstantUtil {
    private static final String TAG = "ConstantUtil";
    /** True when the screen is wider than tall; BootActivity sets it before MainActivity opens. */
    public static boolean IsLandscape = false;
    /**
     * Null until the first getTV_UID call, then fixed for the life of the process.
     */
    private static String sTvUid;

    /**
     * The device's id: ANDROID_ID, or else an id made once and saved.
     */
    public static synchronized String getTV_UID(Context context) {
        // Synchronized so that concurrent first calls agree on a single id.
        if (sTvUid == null) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The fallback applies when ANDROID_ID is null or empty. It is stored under
            // key_tv_uid, so the same id survives restarts.
            if (id == null || id.isEmpty()) {
                XuanWuSharepreference preference = XuanWuSharepreference.getInstance(context);
                id = preference.getString("key_tv_uid", null);
                if (id == null) {
                    // The dashes are removed: a 36-character UUID becomes 32 hex characters.
                    id = UUID.randomUUID().toString().replace("-", "");
                    preference.saveColume("key_tv_uid", id);
                }
            }
            // An ANDROID_ID is cached too, so a change to the setting is not seen until the
            // process restarts.
            sTvUid = id;
        }
        return sTvUid;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // "" when either the package info or its version name is missing.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "no package info: " + e);
            return null;
        }
    }

    /**
     * Plays the path in the view, looping.
     */
    public static void startPlayVideo(Context context, VideoView videoView, String path,
                                      MediaPlayer.OnErrorListener errorListener) {
        LogUtil.e(TAG, "play video: " + path);
        videoView.setOnErrorListener(errorListener);
        // Looping is set again each time the media is prepared, so a new path loops too.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        videoView.setVideoURI(Uri.parse(path));
        // Called before preparation finishes; VideoView waits until the media is prepared and then
        // plays.
        videoView.start();
    }

    public static void stopVideo(VideoView videoView) {
        // A null view is ignored.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
