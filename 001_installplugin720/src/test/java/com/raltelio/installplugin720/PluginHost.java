package com.raltelio.installplugin720;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Host that starts the plugin as the TV app does, under Robolectric (not part of the test run):
 * MainActivity with is_from_xuanwu on a device where the TV app is installed, the main looper
 * run in real time, the label and each started activity printed until -Dseconds (default 15).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        PackageInfo tvApp = new PackageInfo();
        tvApp.packageName = "com.raltelio.xuanwu.android.tvapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tvApp);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("is_from_xuanwu", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView label = activity.findViewById(R.id.tv_count_down);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 15);
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (tick % 10 == 0) {
                System.out.println("tv_count_down: " + label.getText());
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("started activity: " + started.getComponent().flattenToShortString()
                        + " from_plugin=" + started.getBooleanExtra("from_plugin", false));
            }
            if (activity.isFinishing() && tick % 10 == 0) {
                System.out.println("MainActivity finished");
            }
        }
    }
}
