package com.raltelio.xuanwu.android.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.raltelio.xuanwu.android.tvapp.floatview.FloatingLayoutService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Host that runs the TV app under Robolectric as Android would (not part of the test run):
 * starts the launcher activity, runs the main looper in real time, starts each activity and
 * service of the app that it asks for, prints the others, and prints the app's log, until
 * -Dseconds (default 60). With -Dfloat=true it also starts FloatingLayoutService, as
 * "am startservice" would.
 */
@RunWith(RobolectricTestRunner.class)
public class TvHost {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SelectSitActivity.class).setup();
        if (Boolean.getBoolean("float")) {
            Robolectric.buildService(FloatingLayoutService.class).create().startCommand(0, 1);
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        for (int startId = 2; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("host: start activity " + intent + " data=" + intent.getData());
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    Class<?> activity = Class.forName(intent.getComponent().getClassName());
                    Robolectric.buildActivity((Class<? extends Activity>) activity, intent).setup();
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("host: start service " + intent);
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, startId++);
            }
        }
    }
}
