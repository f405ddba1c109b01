/*
 * Tests the site-choice screen: tapping a site moves the check mark. Either the next button or a
 * 10 second countdown then saves the chosen site as key_select_country and opens BootActivity,
 * after which InternetUtil.loadUrl returns that site's base address. The assertions show 1 for the
 * Singapore site and 0 for China. Each path must start BootActivity exactly once and finish the
 * screen.
 */
package com.raltelio.xuanwu.android.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.raltelio.xuanwu.android.tvapp.internet.InternetUtil;
import com.raltelio.xuanwu.android.tvapp.util.XuanWuSharepreference;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectSitActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void assertStartedBoot(SelectSitActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singaporeThenNextSavesTheChoiceAndOpensBootActivity() {
        SelectSitActivity activity = Robolectric.buildActivity(SelectSitActivity.class).setup().get();
        activity.findViewById(R.id.rl_select_singapore).performClick();
        // Only the chosen site's check mark is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_select_singapore).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_select_china).getVisibility());
        activity.findViewById(R.id.tv_next).performClick();
        assertStartedBoot(activity);
        assertEquals(1, XuanWuSharepreference.getInstance(app).getInt("key_select_country", 0));
        assertEquals("https://sg.service.example", InternetUtil.loadUrl(app));

        // Ten more seconds pass with no second start, so pressing next also stopped the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theTimerOpensBootActivityWithTheSavedChoice() {
        // The saved 1 is overwritten by the tap on China, so the timer saves 0.
        XuanWuSharepreference.getInstance(app).saveInt("key_select_country", 1);
        SelectSitActivity activity = Robolectric.buildActivity(SelectSitActivity.class).setup().get();
        activity.findViewById(R.id.rl_select_china).performClick();
        TextView timer = activity.findViewById(R.id.tv_timer);
        assertEquals("10", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // After 8 seconds the countdown has moved but not yet reached 0.
        assertTrue(Integer.parseInt(timer.getText().toString()) < 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // At 11 seconds the countdown shows 0 and has opened BootActivity.
        assertEquals("0", timer.getText().toString());
        assertStartedBoot(activity);
        assertEquals(0, XuanWuSharepreference.getInstance(app).getInt("key_select_country", 1));
        assertEquals("https://service.example", InternetUtil.loadUrl(app));
    }

    @Test
    public void aRecreatedScreenOpensBootActivityOnce() {
        ActivityController<SelectSitActivity> controller = Robolectric.buildActivity(SelectSitActivity.class).setup();
        // Recreating destroys the first instance and builds a new one with its own countdown.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertStartedBoot(controller.get());
        // A single start after 11 seconds shows the two instances did not both open BootActivity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
