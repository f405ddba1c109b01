/*
 * Checks, under Robolectric, which broadcasts the manifest routes to a receiver and what that
 * receiver logs. deliver resolves the receivers registered for an intent through the package
 * manager, builds each one by reflection, calls onReceive directly and returns how many it found.
 * The test then reads the log lines tagged InstallApk, which appear in the order the broadcasts
 * were delivered.
 */
package com.raltelio.installplugin720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    /** Delivers the broadcast as the system does: to each receiver the manifest registers for it. */
    private static int deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            // Each receiver class named in the manifest must have a no-argument constructor,
            // because it is built here instead of by the framework.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
        // The count lets a test tell "no receiver matched" (0) apart from a receiver that matched
        // and logged nothing.
        return receivers.size();
    }

    @Test
    public void logsTheActionOfEachBroadcastItIsRegisteredFor() throws Exception {
        String[] actions = {InstallReceiver.ACTION_PACKAGE_INSTALL, Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REPLACED};
        for (String action : actions) {
            // The package: data URI is needed: the same ACTION_PACKAGE_ADDED sent without data
            // matches no receiver below.
            assertEquals(1, deliver(new Intent(action, Uri.parse("package:com.example"))));
        }
        assertEquals(1, deliver(new Intent(InstallReceiver.ACTION_PACKAGE_INSTALLED)));
        assertEquals(0, deliver(new Intent(Intent.ACTION_PACKAGE_ADDED)));
        assertEquals(0, deliver(new Intent("com.example.OTHER")));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("InstallApk");
        // Four entries: one for each of the three actions plus ACTION_PACKAGE_INSTALLED. The two
        // unmatched deliveries log nothing.
        assertEquals(4, logs.size());
        for (int i = 0; i < actions.length; i++) {
            assertEquals("getAction:" + actions[i], logs.get(i).msg);
        }
        // Only the suffix is checked, so this entry's prefix need not be "getAction:".
        assertTrue(logs.get(3).msg.endsWith(InstallReceiver.ACTION_PACKAGE_INSTALLED));
    }
}
