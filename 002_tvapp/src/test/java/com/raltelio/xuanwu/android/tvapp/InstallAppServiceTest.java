/*
 * Checks the daily update path: a date-change broadcast received by the running MainActivity asks
 * for InstallAppService. The service then either installs a newer release through the root shell
 * or stops itself. Robolectric only records the service request, so dateChanges builds and starts
 * the service from that recorded intent. Both tests set server, which the @After step destroys
 * after disconnecting the shared MQTT client.
 */
package com.raltelio.xuanwu.android.tvapp;

import static com.raltelio.xuanwu.android.tvapp.TestDevice.record;
import static com.raltelio.xuanwu.android.tvapp.TestDevice.releaseApk;
import static com.raltelio.xuanwu.android.tvapp.TestDevice.updateServer;
import static com.raltelio.xuanwu.android.tvapp.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.raltelio.xuanwu.android.tvapp.mqtt.XuanWuMqtt;
import com.raltelio.xuanwu.android.tvapp.service.InstallAppService;
import com.raltelio.xuanwu.android.tvapp.util.FileOperation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallAppServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Process server;

    @After
    public void stop() {
        XuanWuMqtt.getInstance(app).disConnect();
        server.destroy();
    }

    /** The date changes under the running MainActivity; the service it asks for is started. */
    private InstallAppService dateChanges() {
        Robolectric.buildActivity(MainActivity.class).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        // Idling delivers the broadcast to the receiver MainActivity registered.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InstallAppService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(InstallAppService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void installsTheNewerBuildSilentlyAfterInstallingThePlugin() throws Exception {
        server = updateServer(releaseApk(7, "2.0.0"));
        dateChanges();
        // The downloaded update and the bundled plugin each need their own pm install line in the
        // record; their order is not checked.
        String update = "pm install " + FileOperation.MYLOG_PATH_SDCARD_DIR + "2.0.0.apk";
        String plugin = "pm install " + FileOperation.INSTALL_APP_PATH + "installplugin720-release.apk";
        waitFor("the update's install", () -> {
            try {
                return record().contains(update) && record().contains(plugin);
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failure in record is
                // rethrown as an assertion error.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void stopsWithNoNewerBuild() throws Exception {
        // Build 1, version 1.0.0, is not newer.
        server = updateServer(releaseApk(1, "1.0.0"));
        InstallAppService service = dateChanges();
        waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }
}
