/*
 * Keeps one Paho MQTT client per process. On its first call, init builds the client and its
 * callback; every call connects if the client is not connected. Paho calls back on its own
 * threads, so each event is wrapped as an Event and posted to the main looper. There it reaches
 * whichever callback is current when it runs, or is dropped if none is set. A failed first
 * connection is retried every RETRY_MS through the main handler, and disConnect closes and clears
 * the client so the next init builds a new one.
 */
package com.raltelio.xuanwu.android.tvapp.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;
import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * The connection to the MQTT broker that drives the screen: it subscribes to tvset/TV_UID and
 * hands the events to the current callback on the main thread. The broker is the system
 * property xuanwu.mqtt.broker, by default the production broker.
 */
public class XuanWuMqtt {
    private static final String TAG = "XuanWuMqtt";
    /**
     * Delay between retries of a first connection that failed; Paho's own reconnection covers
     * later losses.
     */
    private static final int RETRY_MS = 5000;
    /**
     * Created once under the class lock in getInstance.
     */
    private static XuanWuMqtt sInstance;
    /**
     * The application context, so the singleton does not hold on to an activity.
     */
    private final Context mContext;
    /**
     * All events and retries run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before the first init and after disConnect; replaced only under this object's lock.
     */
    private MqttAsyncClient mClient;
    /**
     * Volatile because it can be replaced from any thread while posted events read it.
     */
    private volatile XuanWuMqttCallBack mCallBack;

    private XuanWuMqtt(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads can't build two instances. The first context wins, and
     * later arguments are ignored.
     */
    public static synchronized XuanWuMqtt getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new XuanWuMqtt(context);
        }
        return sInstance;
    }

    /**
     * Replaces the previous receiver; null drops events until a new one is set.
     */
    public void setCallBackToActivity(XuanWuMqttCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Connects unless connected; once connected it subscribes, and reconnects when the
     * connection is lost.
     */
    public synchronized void init() {
        try {
            if (mClient == null) {
                // The default applies only when the system property is unset.
                String broker = System.getProperty("xuanwu.mqtt.broker", "tcp://service.example:1883");
                // Both the topic and the client id come from the TV UID, so a device always uses
                // the same id.
                final String topic = "tvset/" + ConstantUtil.getTV_UID(mContext);
                LogUtil.e(TAG, "connect " + broker + " topic " + topic);
                // MemoryPersistence keeps in-flight QoS 1 state only for the life of the process.
                final MqttAsyncClient client = new MqttAsyncClient(broker,
                        "tv_" + ConstantUtil.getTV_UID(mContext), new MemoryPersistence());
                // Stored before connecting, because connect() reads mClient.
                mClient = client;
                // connectComplete also fires after automatic reconnects. With a clean session the
                // broker forgets subscriptions, so subscribing here renews them each time.
                client.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        LogUtil.e(TAG, "connected " + serverURI);
                        try {
                            client.subscribe(topic, 1);
                        } catch (MqttException e) {
                            LogUtil.e(TAG, "subscribe failed: " + e);
                        }
                        post(new Event() {
                            public void to(XuanWuMqttCallBack callBack) {
                                callBack.dismissDialog();
                            }
                        });
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        LogUtil.e(TAG, "connection lost: " + cause);
                        post(new Event() {
                            public void to(XuanWuMqttCallBack callBack) {
                                callBack.showDialog();
                            }
                        });
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        // The payload is decoded as UTF-8 on the Paho thread, before posting.
                        final String content = new String(message.getPayload(), StandardCharsets.UTF_8);
                        post(new Event() {
                            public void to(XuanWuMqttCallBack callBack) {
                                callBack.ReceiveData(content);
                            }
                        });
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
            }
            // Calling init on a client that is already connected does nothing.
            if (!mClient.isConnected()) {
                connect();
            }
        } catch (MqttException e) {
            LogUtil.e(TAG, "init failed: " + e);
        }
    }

    private void connect() throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        // A clean session: the broker keeps no subscriptions or queued messages between
        // connections.
        options.setCleanSession(true);
        // Captured so that a later retry can tell whether this client has since been replaced.
        final MqttAsyncClient client = mClient;
        client.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                // Automatic reconnection starts only after a first connection: retry until then.
                LogUtil.e(TAG, "connect failed: " + exception);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Compares identity: after disConnect, or after a new client is built, a
                        // stale retry stops here.
                        if (client == mClient) {
                            // Runs on the main thread. init takes the lock itself, and a failed
                            // attempt schedules the next retry.
                            init();
                        }
                    }
                }, RETRY_MS);
            }
        });
    }

    /**
     * Connects when not yet connected, so that the float band, now the callback, gets the
     * messages.
     */
    public void floatServiceRequest() {
        init();
    }

    public synchronized void publish(String topic, String content) {
        try {
            // QoS 1, not retained. A call before init, or after disConnect, is logged and not
            // thrown.
            mClient.publish(topic, content.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            LogUtil.e(TAG, "publish to " + topic + " failed: " + e);
        }
    }

    public synchronized void disConnect() {
        if (mClient == null) {
            return;
        }
        try {
            // Forcibly, so that a connection still being made or remade ends too, and the closed
            // client can't connect again under the same id.
            mClient.disconnectForcibly(0, 2000, mClient.isConnected());
            // Closed even when not connected, releasing the client's resources.
            mClient.close(true);
        } catch (MqttException e) {
            LogUtil.e(TAG, "disconnect failed: " + e);
        }
        // Cleared even if disconnecting or closing threw, so the next init always builds a new
        // client.
        mClient = null;
    }

    /**
     * Lets each callback method share the single post path below.
     */
    private interface Event {
        void to(XuanWuMqttCallBack callBack);
    }

    private void post(final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read once, so that a callback swapped out between the check and the call can't
                // cause a null call.
                XuanWuMqttCallBack callBack = mCallBack;
                if (callBack != null) {
                    event.to(callBack);
                }
            }
        });
    }
}
