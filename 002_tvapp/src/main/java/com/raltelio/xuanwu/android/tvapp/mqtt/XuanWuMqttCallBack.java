package com.raltelio.xuanwu.android.tvapp.mqtt;

/**
 * The current receiver of the MQTT events, called on the main thread.
 */
public interface XuanWuMqttCallBack {
    /** The connection is lost. */
    void showDialog();

    /** The connection is made. */
    void dismissDialog();

    /** A message arrived on tvset/TV_UID; content is its text. */
    void ReceiveData(String content);
}
