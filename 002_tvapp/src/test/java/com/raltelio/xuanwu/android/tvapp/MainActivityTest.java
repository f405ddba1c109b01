/*
 * Covers MainActivity's handling of control messages: a JSON message with a url loads SITE plus
 * that path in the WebView and publishes device info on tvget/<uid>. It also saves any locale and
 * applies the requested layout after a 3 second delay. Messages arrive either over the MQTT broker
 * or straight through ReceiveData, and time is moved with seconds, which advances the main looper
 * clock. Other tests cover video fallback on a playback error, reloading when the network returns
 * and releasing everything on back.
 */
package com.raltelio.xuanwu.android.tvapp;

import static com.raltelio.xuanwu.android.tvapp.TestDevice.BROKER;
import static com.raltelio.xuanwu.android.tvapp.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.raltelio.xuanwu.android.tvapp.mqtt.XuanWuMqtt;
import com.raltelio.xuanwu.android.tvapp.service.InstallAppService;
import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;
import com.raltelio.xuanwu.android.tvapp.util.XuanWuSharepreference;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://service.example";
    /**
     * Endings of the two bundled video URIs: the first plays by default, the second when the saved
     * locale is en-US; the last playback test parses the numbers back into raw resource ids.
     */
    private static final String ZH_VIDEO = "/2131755010";
    private static final String EN_VIDEO = "/2131755011";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() {
        // The flag is static and outlives one test in the same JVM, so it is reset before the
        // activity reads it.
        ConstantUtil.IsLandscape = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void disconnect() {
        XuanWuMqtt.getInstance(app).disConnect();
    }

    private String loadedUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private String video(int id) {
        // Null until the activity gives the VideoView a URI.
        return shadowOf((VideoView) activity.findViewById(id)).getVideoURIString();
    }

    private static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /**
     * Counts device-info publishes by their log lines, one per publish.
     */
    private static int published() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            n += item.msg.startsWith(">>>>>>>>>DeviceInfo:") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aMessageOverMqttLoadsThePageSwitchesTheLayoutAndRepliesWithTheDeviceInfo() throws Exception {
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.wait_connect), shadowOf(spinner).getMessage().toString());
        // The spinner stays up until the MQTT connection is made.
        waitFor("the connection", () -> !spinner.isShowing());

        String uid = ConstantUtil.getTV_UID(app);
        // Copy-on-write because the MQTT callback adds from the client's thread while waitFor
        // reads on the test thread.
        List<String> replies = new CopyOnWriteArrayList<>();
        MqttClient server = new MqttClient(BROKER, "test-server", new MemoryPersistence());
        server.connect();
        try {
            server.subscribe("tvget/" + uid, (topic, message) ->
                    replies.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            server.publish("tvset/" + uid, "{\"url\":\"/screen?id=7\",\"style\":\"Bottom\",\"locale\":\"en-US\"}"
                    .getBytes(StandardCharsets.UTF_8), 1, false);
            waitFor("the device info", () -> !replies.isEmpty());
        } finally {
            server.disconnect();
            server.close();
        }
        JSONObject info = new JSONObject(replies.get(0));
        assertEquals("1.0.0", info.getString("appVersion"));
        assertTrue(info.getString("screenXY").contains("densityDpi:"));
        assertEquals(SITE + "/screen?id=7", loadedUrl());
        // The locale from the message is saved for the later choice of video.
        assertEquals("en-US", XuanWuSharepreference.getInstance(app).getString("key_video_language", null));

        // The layout change waits 3 seconds, so only now is the bottom video shown, with the en-US
        // video.
        seconds(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_video).getVisibility());
        assertTrue(video(R.id.vv_video).endsWith(EN_VIDEO));
    }

    @Test
    public void dropsMessagesWithoutUrlOrJsonAndIgnoresAnotherOrigin() {
        activity.ReceiveData("{\"style\":\"Top\"}");
        activity.ReceiveData("not json");
        seconds(3);
        assertNull(loadedUrl());
        // Neither message triggers a reply, and after 3 seconds the layout is untouched.
        assertEquals(0, published());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom_video).getVisibility());

        activity.ReceiveData("{\"url\":\"@evil.example/x\"}");
        assertNull(loadedUrl());
        assertEquals(1, published());
    }

    @Test
    public void fullScreenAppliesAtOnceAndCancelsAPendingLayout() {
        activity.ReceiveData("{\"url\":\"/a\",\"style\":\"DebugTop\"}");
        // At 2 seconds the DebugTop layout is still pending, so no video is set yet; with no
        // locale saved, the default video plays at 3 seconds.
        seconds(2);
        assertNull(video(R.id.vv_video));
        seconds(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_video).getVisibility());
        assertTrue(video(R.id.vv_video).endsWith(ZH_VIDEO));

        activity.ReceiveData("{\"url\":\"/b\",\"style\":\"Bottom\"}");
        // An unknown style applies at once as full screen, hiding the video and cancelling the
        // pending Bottom layout. So 3 seconds later the video is still hidden and /c is the last
        // page.
        activity.ReceiveData("{\"url\":\"/c\",\"style\":\"Unknown\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom_video).getVisibility());
        seconds(3);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom_video).getVisibility());
        assertEquals(SITE + "/c", loadedUrl());
    }

    @Test
    public void aPlaybackErrorPlaysTheFallbackVideo() {
        // Saved before the activity is rebuilt, because the activity reads the path when it
        // starts.
        XuanWuSharepreference.getInstance(app).saveColume("video_path", "file:///missing.mp4");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.ReceiveData("{\"url\":\"/a\",\"style\":\"Top\",\"locale\":\"en-US\"}");
        seconds(3);
        VideoView video = activity.findViewById(R.id.vv_video);
        assertEquals("file:///missing.mp4", video(R.id.vv_video));

        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The error falls back to the default bundled video even though the locale is en-US, and
        // the saved path is cleared.
        assertTrue(video(R.id.vv_video).endsWith(ZH_VIDEO));
        assertEquals(app.getString(R.string.play_erro), ShadowToast.getTextOfLatestToast());
        assertNull(XuanWuSharepreference.getInstance(app).getString("video_path", null));
        assertNotNull(app.getResources().openRawResource(Integer.parseInt(ZH_VIDEO.substring(1))));
        assertNotNull(app.getResources().openRawResource(Integer.parseInt(EN_VIDEO.substring(1))));
    }

    /** The network check asks www.baidu.com: here a switch stands for the network. */
    static volatile boolean online = false;

    @Test
    public void reloadsThePageWhenTheNetworkComesBack() throws Exception {
        // Made before the factory is installed, so it keeps the default https handler.
        URL probe = new URL("https://127.0.0.1/");
        // A URL stream handler factory can be set only once per JVM; returning null for other
        // protocols leaves them on their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"www.baidu.com".equals(url.getHost())) {
                    // Resolving against probe reuses probe's default handler, so requests to other
                    // hosts bypass this factory instead of recursing into it.
                    return new URL(probe, url.toString()).openConnection();
                }
                if (!online) {
                    throw new IOException("network down");
                }
                // Once online, the check gets a connection that opens without error and returns an
                // empty body.
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public java.io.InputStream getInputStream() {
                        return new java.io.ByteArrayInputStream(new byte[0]);
                    }
                };
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.ReceiveData("{\"url\":\"/page\"}");
        Thread.sleep(1000);
        WebView web = activity.findViewById(R.id.webview);
        // Clearing the page means SITE/page can appear again only through the reload that follows
        // the network coming back.
        web.loadUrl("about:blank");
        online = true;
        waitFor("the reload", () -> (SITE + "/page").equals(loadedUrl()));
    }

    @Test
    public void backReleasesEverythingAndEndsTheProcess() {
        // Allows every permission, including removing itself in finally, and turns System.exit
        // into an exception carrying its status.
        SecurityManager blocker = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(blocker);
        try {
            activity.onBackPressed();
            // Reached only if onBackPressed returned without calling System.exit.
            throw new AssertionError("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // After the exit attempt the activity is finishing, InstallAppService has been stopped and
        // the network receiver is no longer registered.
        assertTrue(activity.isFinishing());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(InstallAppService.class.getName(), stopped.getComponent().getClassName());
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof MainActivity.NetWorkStateReceiver);
        }
    }
}
