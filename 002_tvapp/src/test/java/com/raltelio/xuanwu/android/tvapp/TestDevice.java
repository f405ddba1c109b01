package com.raltelio.xuanwu.android.tvapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltelio.xuanwu.android.tvapp.util.FileOperation;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app, the stand-in device's record, the update server. */
final class TestDevice {
    static final String BROKER = System.getProperty("xuanwu.mqtt.broker");
    static final File RECORD = new File(System.getenv("STUBS_RECORD"));

    private TestDevice() {
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String record() throws Exception {
        return RECORD.exists() ? new String(Files.readAllBytes(RECORD.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A release APK of the TV app with the given build, made with aapt. */
    static File releaseApk(int build, String versionName) throws Exception {
        Path dir = Files.createTempDirectory("release");
        Path manifest = dir.resolve("AndroidManifest.xml");
        Files.write(manifest, ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.raltelio.xuanwu.android.tvapp\" android:versionCode=\"" + build
                + "\" android:versionName=\"" + versionName + "\"/>").getBytes(StandardCharsets.UTF_8));
        File apk = dir.resolve("tvapp-" + versionName + ".apk").toFile();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            fail("aapt failed");
        }
        return apk;
    }

    /**
     * Starts the stand-in update server with the release files and points the app at it.
     * External storage stays where the app first found it, as on a device (Robolectric makes a
     * new folder for each test).
     */
    static Process updateServer(File... releases) throws Exception {
        File storage = new File(FileOperation.MYLOG_PATH_SDCARD_DIR).getParentFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        String[] command = new String[releases.length + 2];
        command[0] = "python3";
        command[1] = "../stubs/update-server.py";
        for (int i = 0; i < releases.length; i++) {
            command[i + 2] = releases[i].getPath();
        }
        Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String base = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        System.setProperty("xuanwu.api.basePath", base);
        return server;
    }
}
