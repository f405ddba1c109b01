/*
 * Sends package-replaced and boot broadcasts to the receivers the manifest declares, then checks
 * the toasts, logs and started activities they leave. deliver resolves receivers through the
 * package manager, calls each one directly and returns how many matched.
 */
package com.raltelio.xuanwu.android.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.raltelio.xuanwu.android.tvapp.installapk.ReplaceAddRemoveBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the broadcast as the system does: to each receiver the manifest registers for it. */
    private int deliver(Intent intent) throws Exception {
        int n = 0;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
            n++;
        }
        return n;
    }

    @Test
    public void whenItsOwnPackageIsReplacedTheAppStartsAgain() throws Exception {
        // A replacement of another package reaches the receiver but starts nothing.
        assertEquals(1, deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"))));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals(1, deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()))));
        assertEquals("更新安装成功", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectSitActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from a receiver, not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An intent with no package data starts nothing either.
        new ReplaceAddRemoveBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theBootBroadcastIsLogged() throws Exception {
        assertEquals(1, deliver(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        // The first log line under the receiver's tag is the boot message.
        assertEquals("接收到开机广播》》》》》》", ShadowLog.getLogsForTag("XuanWuBroadcastReceiver").get(0).msg);
    }
}
