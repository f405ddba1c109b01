/*
 * Shows a full-width band overlay near the bottom of the screen that hosts a WebView, and ties it
 * to MQTT so an incoming message reloads the page. onCreate computes the window's layout
 * parameters once. Each start command then inflates the layout, sets up the WebView, adds the view
 * to the WindowManager and registers the service as the MQTT callback. The same layoutParams
 * object is shared by window creation and the drag handler, which moves the window by editing its
 * x and y. onDestroy clears the static started flag and takes the view off the screen.
 */
package com.raltelio.xuanwu.android.tvapp.floatview;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltelio.xuanwu.android.tvapp.R;
import com.raltelio.xuanwu.android.tvapp.mqtt.XuanWuMqtt;
import com.raltelio.xuanwu.android.tvapp.mqtt.XuanWuMqttCallBack;
import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

public class FloatingLayoutService extends Service implements XuanWuMqttCallBack {
    private WindowManager windowManager;
    /**
     * Built once in onCreate and reused by every addView and by the drag handler, so a dragged
     * position carries over when a later start command adds a new view.
     */
    private WindowManager.LayoutParams layoutParams;
    private View displayView; // 显示内容的 View
    private int imageIndex = 0;
    /**
     * Runs changeImageCallback on the main looper and receives the delayed message posted each
     * time the window is shown.
     */
    private Handler changeImageHandler;
    /**
     * Static flag, set true in onCreate and false in onDestroy, so it can be read without a
     * reference to the service.
     */
    public static boolean isStarted = false;
    private String TAG = "FloatingLayoutService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // commands.
        return null;
    }

    /**
     *   service 创建的回调
     * */
    @Override
    public void onCreate() {
        super.onCreate();
        isStarted=true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // Sizes below scale from a 1440-pixel reference height: on a 1080-pixel display the band
        // is 206*1080/1440 = 154 px tall and starts at y = 1234*1080/1440 = 925.
        double screenHeight = windowManager.getDefaultDisplay().getHeight();

        double bandHeight = 206*screenHeight/1440;
        LogUtil.e(TAG, "Screen Width:>>>>>>"+bandHeight);
        // Android 8.0 (API 26) and later require TYPE_APPLICATION_OVERLAY for windows drawn over
        // other apps; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // RGBA_8888 gives the window an alpha channel, so transparent pixels in the band let the
        // screen behind show through.
        layoutParams.format = PixelFormat.RGBA_8888;
        // With LEFT|TOP gravity, the x and y below are pixel offsets from the top-left corner of
        // the screen.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // NOT_FOCUSABLE keeps key input, such as remote-control presses, going to the window
        // behind; NOT_TOUCH_MODAL passes touches outside the band to the windows below it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.width =WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = (int) bandHeight;
        layoutParams.x = 0;
        layoutParams.y = (int)(screenHeight*1234/1440);

        changeImageHandler = new Handler(getMainLooper(), changeImageCallback);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, " service onstart>>>>>>");
        // Runs on every start command, so each start inflates and adds a fresh view in place of
        // the one before.
        if (null != displayView) {
            windowManager.removeView(displayView);
        }
        showFloatingWindow();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     *   显示悬浮窗
     * */
    private void showFloatingWindow() {
        LogUtil.e(TAG, "showFloatingWindow>>>>>>>>>>");
        // Inflated with a null parent because the WindowManager becomes its parent; the
        // layoutParams passed to addView set its size.
        displayView = LayoutInflater.from(this).inflate(R.layout.floating_layout,null);
        displayView.setOnTouchListener(new FloatingOnTouchListener());
         // Kept in a field so ReceiveData can reload the page later; it always refers to the
         // WebView of the most recently inflated view.
         webView = displayView.findViewById(R.id.webview2);
         webView.setWebViewClient(new WebViewClient() {
             @Override
             public void onPageFinished(WebView view, String url) {
                 super.onPageFinished(view, url);
                 // Transparent, so the page shows over the content behind once loaded.
                 view.setBackgroundColor(Color.TRANSPARENT);
             }
         });
         // 获取 WebView 设置对象
         WebSettings webSettings = webView.getSettings();
         // 启用 JavaScript
         webSettings.setJavaScriptEnabled(true);
         webSettings.setDomStorageEnabled(true);
         webSettings.setDatabaseEnabled(true);
         webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
         // 允许混合内容
         webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
         webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

         // clearCache(true) drops disk-cached files as well as memory, so each show fetches the
         // page fresh.
         webView.clearCache(true);
         // 设置 WebView 的 URL
         webView.loadUrl("https://dashboard-monitor.example/test");
        windowManager.addView(displayView, layoutParams);
        // Posts message 0 to changeImageCallback after 2000 ms; that callback returns false and
        // does nothing else.
        changeImageHandler.sendEmptyMessageDelayed(0, 2000);
        // Re-registered on every show, so MQTT callbacks reach this service; floatServiceRequest
        // is then sent through the same singleton.
        XuanWuMqtt.getInstance(this).setCallBackToActivity(this);
        XuanWuMqtt.getInstance(this).floatServiceRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStarted=false;
        // displayView is null only if no start command ever ran, in which case nothing was added
        // to the WindowManager.
        if (null != displayView) {
            windowManager.removeView(displayView);
        }
        LogUtil.e(TAG,">>>>>>>>>>>>>Service  onDestory>>>>>>>>>>>>>>>>>");
    }

    /**
     * Returning false leaves the message unhandled, so no image change takes place.
     */
    private Handler.Callback changeImageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };
    /**
     * Drags the band by following the finger. Example: DOWN at (100, 900), then MOVE to (130,
     * 880), adds 30 to x and -20 to y, so a band at y 925 moves to 905.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are relative to the screen, so they stay valid while the
                    // window under the finger moves; view-relative ones would shift along with it.
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    // Saving the new point makes each MOVE apply only the step since the previous
                    // event, not the total distance since DOWN.
                    x = nowX;
                    y = nowY;
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    windowManager.updateViewLayout(view, layoutParams);
                default:
                    break;
            }
            // Returning false leaves the event unconsumed.
            return false;
        }
    }

    WebView webView;

    /**
     * Left empty; this service takes no action for the callback's dialog hooks.
     */
    @Override
    public void showDialog() {

    }

    @Override
    public void ReceiveData(String sUrl) {
        // The received sUrl is only logged. The page reloaded is the same fixed address that
        // showFloatingWindow loads, fetched again after the cache is cleared; webView stays null
        // until the first start command has shown the window.
        LogUtil.e(TAG, "reloadWebview>>>>>>>url:"+sUrl);
        if (null!=webView){
            webView.clearCache(true);
            webView.loadUrl("https://dashboard-monitor.example/test");
        }
    }

    @Override
    public void dismissDialog() {

    }
}
