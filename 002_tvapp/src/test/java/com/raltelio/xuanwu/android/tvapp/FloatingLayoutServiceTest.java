/*
 * Drives FloatingLayoutService: starting it adds one band view to the window manager, and that
 * band's WebView loads the dashboard page. Dragging moves the band, and an MQTT message on the
 * device's tvset topic reloads it. A second start must replace the band rather than add one, and
 * destroying the service removes it. The app's MQTT client is a singleton per application, so each
 * test ends by disconnecting it.
 */
package com.raltelio.xuanwu.android.tvapp;

import static com.raltelio.xuanwu.android.tvapp.TestDevice.BROKER;
import static com.raltelio.xuanwu.android.tvapp.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.raltelio.xuanwu.android.tvapp.floatview.FloatingLayoutService;
import com.raltelio.xuanwu.android.tvapp.mqtt.XuanWuMqtt;
import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingLayoutServiceTest {
    private static final String DASHBOARD = "https://dashboard-monitor.example/test";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        XuanWuMqtt.getInstance(app).disConnect();
    }

    private static MotionEvent touch(int action, float y) {
        // Down time 0 and x fixed at 10; only y matters for the vertical drag.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    @Test
    public void showsTheDashboardBandMovedByDraggingAndReloadedByAMessage() throws Exception {
        Robolectric.buildService(FloatingLayoutService.class).create().startCommand(0, 1);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The band is the only view in the window manager, hence index 0.
        View band = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        WebView web = band.findViewById(R.id.webview2);
        assertEquals(DASHBOARD, shadowOf(web).getLastLoadedUrl());

        int y = ((WindowManager.LayoutParams) band.getLayoutParams()).y;
        band.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
        band.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 440));
        // A drag from y 500 to 440 is 60 pixels up, so the band's y falls by 60.
        assertEquals(y - 60, ((WindowManager.LayoutParams) band.getLayoutParams()).y);

        // Clearing the page first means the dashboard URL can show up again only through a reload.
        web.loadUrl("about:blank");
        MqttClient server = new MqttClient(BROKER, "test-server", new MemoryPersistence());
        server.connect();
        try {
            // QoS 1, not retained; the message's own url /x is not what loads, since the band
            // reloads its fixed dashboard.
            server.publish("tvset/" + ConstantUtil.getTV_UID(app), "{\"url\":\"/x\"}".getBytes(StandardCharsets.UTF_8), 1, false);
            waitFor("the reload", () -> DASHBOARD.equals(shadowOf(web).getLastLoadedUrl()));
        } finally {
            // Disconnecting in finally keeps a failed wait from leaving the test client on the
            // broker.
            server.disconnect();
            server.close();
        }
    }

    @Test
    public void aSecondStartReplacesTheBandAndDestroyRemovesIt() {
        ServiceController<FloatingLayoutService> service =
                Robolectric.buildService(FloatingLayoutService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // startId 2 on the same service instance.
        service.startCommand(0, 2);
        assertEquals(1, windows.getViews().size());
        service.destroy();
        assertEquals(0, windows.getViews().size());
    }
}
