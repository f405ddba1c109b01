/*
 * Checks BootActivity's startup choice against an update server started for each test: a newer
 * release is downloaded to external storage and handed to the package installer, otherwise
 * MainActivity opens. Each test builds a release APK with aapt, starts the server, then builds the
 * activity. nextStarted polls the shadow for the first started intent while waitFor advances the
 * main looper. The server process is kept in a field so the @After step can end it even when an
 * assertion fails.
 */
package com.raltelio.xuanwu.android.tvapp;

import static com.raltelio.xuanwu.android.tvapp.TestDevice.releaseApk;
import static com.raltelio.xuanwu.android.tvapp.TestDevice.updateServer;
import static com.raltelio.xuanwu.android.tvapp.TestDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.raltelio.xuanwu.android.tvapp.util.FileOperation;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
    private Process server;

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * Polls rather than reading once, because the started intent appears only after the activity's
     * update check completes; waitFor gives up after 15 seconds.
     */
    private static Intent nextStarted(BootActivity activity) throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor("an activity to start", () -> {
            started.set(shadowOf(activity).getNextStartedActivity());
            return started.get() != null;
        });
        return started.get();
    }

    @Test
    public void downloadsANewerBuildAndHandsItToTheInstaller() throws Exception {
        // Build 5 named 1.2.0 counts as newer, so the activity should download it.
        File release = releaseApk(5, "1.2.0");
        server = updateServer(release);
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();

        Intent installer = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.raltelio.xuanwu.android.tvapp.fileProvider", installer.getData().getAuthority());
        // The saved file is named after the version name, so 1.2.0 gives 1.2.0.apk.
        assertTrue(installer.getData().getPath().endsWith("/XuanWu/1.2.0.apk"));
        assertArrayEquals(Files.readAllBytes(release.toPath()),
                Files.readAllBytes(new File(FileOperation.MYLOG_PATH_SDCARD_DIR, "1.2.0.apk").toPath()));
        waitFor("the activity to finish", activity::isFinishing);
    }

    @Test
    public void opensMainActivityWithNoNewerBuildOrNoServer() throws Exception {
        // Build 1 named 1.0.0 is not newer, so the activity goes straight to MainActivity.
        server = updateServer(releaseApk(1, "1.0.0"));
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Waiting for the process to exit means the second activity meets no server at all, which
        // must also lead to MainActivity.
        server.destroy();
        server.waitFor();
        activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
