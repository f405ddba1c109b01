/*
 * Drives MainActivity's countdown on Robolectric's paused main looper, moving virtual time forward
 * with idleFor. Each test starts the activity with is_from_xuanwu set, optionally registers the TV
 * app package with the shadow package manager, and then reads the tv_count_down label and the next
 * started intent. Together the tests pin a ten-second count that ends by launching the TV app's
 * BootActivity with from_plugin. They also pin a restarted count when the package is missing, no
 * launch after destroy, and an immediate finish without the extra.
 */
package com.raltelio.installplugin720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String TV_APP = "com.raltelio.xuanwu.android.tvapp";

    private ActivityController<MainActivity> startFromTvApp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Without this extra the activity finishes at once, as the last test shows.
        intent.putExtra("is_from_xuanwu", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Registering a PackageInfo that carries only the package name is enough for the launch path
     * these tests expect.
     */
    private static void installTvApp() {
        PackageInfo tvApp = new PackageInfo();
        tvApp.packageName = TV_APP;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tvApp);
    }

    private static String label(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_count_down)).getText().toString();
    }

    /**
     * Advances the looper's virtual clock, so the posted countdown steps run without any real
     * waiting.
     */
    private static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    @Test
    public void countsDownThenStartsTheTvAppsBootActivity() {
        installTvApp();
        MainActivity activity = startFromTvApp().get();
        assertEquals("10", label(activity));
        // The label shows the seconds left: 10 − 3 = 7.
        seconds(3);
        assertEquals("7", label(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 3 + 7 = 10 seconds in all, which ends the count and starts the launch.
        seconds(7);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TV_APP + ".BootActivity", started.getComponent().getClassName());
        assertEquals(TV_APP, started.getComponent().getPackageName());
        assertTrue(started.getBooleanExtra("from_plugin", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countsAgainWhileTheTvAppIsMissing() {
        MainActivity activity = startFromTvApp().get();
        // With the package missing, the full ten seconds launch nothing and the label reads 10
        // again. One more second gives 9, so the count has restarted.
        seconds(10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("10", label(activity));
        seconds(1);
        assertEquals("9", label(activity));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aClosedCountdownStartsNothing() {
        installTvApp();
        ActivityController<MainActivity> controller = startFromTvApp();
        seconds(3);
        // Destroyed after 3 of the 10 seconds; the remaining ticks must not launch anything.
        controller.pause().stop().destroy();
        seconds(10);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void finishesAtOnceWhenNotStartedByTheTvApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        seconds(10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
