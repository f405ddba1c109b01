/*
 * Exercises InstallApkUtil's launch, install and reboot paths against the root-shell record file
 * named by STUBS_RECORD. Root is available unless a file with the record's path plus .noroot
 * exists. Tests create that file to take root away, and the @After step deletes it. Outcomes are
 * read from toasts, log lines under the InstallApkUtil tag, started activities and text appended
 * to the record.
 */
package com.raltelio.xuanwu.android.tvapp;

import static com.raltelio.xuanwu.android.tvapp.TestDevice.RECORD;
import static com.raltelio.xuanwu.android.tvapp.TestDevice.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.raltelio.xuanwu.android.tvapp.installapk.InstallApkUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallApkUtilTest {
    private static final String PLUGIN = "com.raltelio.installplugin720";
    /**
     * Its presence alone switches root off for calls made while it exists.
     */
    private static final File NO_ROOT = new File(RECORD.getPath() + ".noroot");
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void giveRootBack() {
        NO_ROOT.delete();
    }

    /**
     * Registers only a package name with the shadow package manager, which is enough for startApp
     * to find the plugin.
     */
    private void installPlugin() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PLUGIN;
        shadowOf(app.getPackageManager()).installPackage(plugin);
    }

    /**
     * Matches whole messages, not prefixes.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InstallApkUtil")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startAppStartsThePresentPlugin() {
        installPlugin();
        InstallApkUtil.startApp(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PLUGIN + ".MainActivity", started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("is_from_xuanwu", false));
    }

    @Test
    public void installReportsAMissingFileNoRootAndAFailedInstall() throws Exception {
        installPlugin();
        InstallApkUtil.install("/nonexistent/update.apk", app);
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());

        // A temp file holding text, so it exists but is not a real APK.
        File notAnApk = File.createTempFile("update", ".apk");
        Files.write(notAnApk.toPath(), "text".getBytes());
        NO_ROOT.createNewFile();
        InstallApkUtil.install(notAnApk.getPath(), app);
        assertTrue(logged(">>>>>>>>>没有root权限>>>>>>>"));
        assertNull(shadowOf(app).getNextStartedActivity());

        NO_ROOT.delete();
        InstallApkUtil.install(notAnApk.getPath(), app);
        assertTrue(logged("软件升级失败"));
        assertEquals("升级失败", ShadowToast.getTextOfLatestToast());
        // A failed install leaves no pm install line for the file in the record.
        assertFalse(record().contains(notAnApk.getPath()));
    }

    @Test
    public void rebootGoesThroughTheRootShell() throws Exception {
        NO_ROOT.createNewFile();
        // Compares lengths because the record keeps growing across calls; the text after before
        // holds only this call's commands.
        int before = record().length();
        InstallApkUtil.reboot(app);
        assertEquals(before, record().length());

        NO_ROOT.delete();
        InstallApkUtil.reboot(app);
        assertTrue(record().substring(before).startsWith("reboot"));
    }
}
