/*
 * Runs a full-screen TV screen whose content is driven by MQTT messages: each one carries a URL
 * path, an optional layout style and an optional locale. ReceiveData loads the path into the
 * WebView when it stays on the base URL's origin, then posts an UPDATE_VIEW message that shows or
 * hides the local video. mHandler runs this view work on the main thread, and a background thread
 * that polls connectivity every ten seconds asks it to reload currentUrl once the device comes
 * back online. After every parsed message the device reports its app version, Android version and
 * screen metrics back over MQTT, and leaving the screen by Back or onStop tears everything down
 * once and ends the process.
 */
package com.raltelio.xuanwu.android.tvapp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.raltelio.xuanwu.android.tvapp.internet.InternetUtil;
import com.raltelio.xuanwu.android.tvapp.mqtt.XuanWuMqtt;
import com.raltelio.xuanwu.android.tvapp.mqtt.XuanWuMqttCallBack;
import com.raltelio.xuanwu.android.tvapp.service.InstallAppService;
import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;
import com.raltelio.xuanwu.android.tvapp.util.LogUtil;
import com.raltelio.xuanwu.android.tvapp.util.ScreentType;
import com.raltelio.xuanwu.android.tvapp.util.XuanWuSharepreference;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements XuanWuMqttCallBack {
    private String TAG = "MainActivity";
    private WebView mWebView;
    /**
     * Base URL prefix from InternetUtil; every path received over MQTT is appended to it, and the
     * result must keep this URL's scheme, host and port to be loaded.
     */
    private String mSelectUrl;
    /**
     * Last URL accepted by ReceiveData; it stays null until the first valid message, and while it
     * is null a reconnect reloads nothing.
     */
    String currentUrl;
    private ProgressBar mLoadProgressBar;
    private ProgressDialog mProgressDialog;
    Intent floatLayoutIntent = null;
    /**
     * Set once exitApp has run, so a second call (Back followed by onStop) returns early instead
     * of unregistering the receiver twice, which would throw IllegalArgumentException.
     */
    boolean isrelease = false;
    VideoView mVideoView;
    int webviewHeight;
    /**
     * Device id used as the suffix of the MQTT topic that device info is published to.
     */
    private String TV_UID;
    private String screenXY;
    /**
     * Video source for the Top and Bottom layouts: the saved video_path setting if present,
     * otherwise a bundled raw resource chosen by language.
     */
    String path;
    /**
     * API 12 to 18 get the plain hide flags; API 19 and up also get IMMERSIVE_STICKY, so bars
     * revealed by a swipe hide again by themselves; API 11 and below are left unchanged.
     */
    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            // Hide navigation bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            // Hide status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    /**
     * The window flags are set before setContentView, and the WebView is built before the MQTT
     * callback is registered because ReceiveData loads into it; the non-cancelable spinner stays
     * up until dismissDialog is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideBottomUIMenu();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSelectUrl = InternetUtil.loadUrl(this);
        TV_UID = ConstantUtil.getTV_UID(this);
        LogUtil.e(TAG," TV_UID:"+TV_UID);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getResources().getString(R.string.wait_connect));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
        initWebView();
        XuanWuMqtt.getInstance(this).init();
        XuanWuMqtt.getInstance(this).setCallBackToActivity(this);
        if(ConstantUtil.IsLandscape){
            mVideoView = findViewById(R.id.hh_video);
        }else {
            mVideoView = findViewById(R.id.vv_video);
        }
        LogUtil.e(TAG,"isLand:"+ConstantUtil.IsLandscape);
        // A saved video_path wins; otherwise the locale picks between the two bundled videos, and
        // any locale other than en-US, including the zh-CN default, gives the Chinese one.
        path =XuanWuSharepreference.getInstance(MainActivity.this).getString("video_path",null);
        currentLanguage = XuanWuSharepreference.getInstance(MainActivity.this).getString("key_video_language","zh-CN");
        if(path == null){
            if(currentLanguage.equals("en-US")){
                path = "android.resource://" + getPackageName() + "/" + R.raw.video_en_us;
            }else{
                path = "android.resource://" + getPackageName() + "/" + R.raw.video_zh_cn;
            }
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        int densityDpi = dm.densityDpi;
        float density = dm.density;
        // WebView height as 306/1440 of the real screen height, multiplied first so integer
        // division keeps precision: a 1920-pixel-high screen gives 1920*306/1440 = 408.
        webviewHeight = screenHeight*306/1440;
        LogUtil.e(TAG," >>>.webviewHeight:"+webviewHeight);
        // One receiver covers both connectivity changes and the date change; it is registered here
        // and unregistered only in exitApp.
        if(netWorkStateReceiver ==null){
            netWorkStateReceiver = new NetWorkStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ANDROID_NET_CHANGE_ACTION);
        filter.addAction(DATE_CHANGE_ACTION);
        registerReceiver(netWorkStateReceiver,filter);
        currentUrl = null;
        screenXY = screenWidth+"/"+screenHeight+" densityDpi:"+densityDpi+" density:"+density;
        isrelease = false;
        // isEnd is false at this point, so the polling loop runs until release.
        startChecknetThread();
    }

    /**
     * Publishes a JSON object with appVersion, androidVersion and the screenXY text to the topic
     * tvget/ plus TV_UID; any failure is only printed.
     */
    private void pubDeviceInfo() {

        String appVersionName = ConstantUtil.getVersionName(getBaseContext());
        String androidVersion = Build.VERSION.RELEASE;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appVersion",appVersionName);
            jsonObject.put("androidVersion",androidVersion);
            jsonObject.put("screenXY",screenXY);
            String content = jsonObject.toString();
            LogUtil.e(TAG,">>>>>>>>>DeviceInfo:"+content);
            XuanWuMqtt.getInstance(this).publish("tvget/"+TV_UID,content);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Connectivity changes are only logged, because reloading after reconnection comes from the
     * polling thread instead; a date change starts InstallAppService, so while this activity lives
     * the service is started at each day rollover.
     */
    class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ANDROID_NET_CHANGE_ACTION)) {
                LogUtil.e(TAG, "》》》》》》》》》》》》网络状态变化了");
            }else if(intent.getAction().equals(DATE_CHANGE_ACTION)){
                LogUtil.e(TAG,"接收到日期变更广播》》》》》》");
                context.startService(new Intent(context,InstallAppService.class));
            }
        }
    }
    /**
     * isEnd ends the loop at its next check, and interrupt wakes the thread from its ten-second
     * sleep, whose catch also sets isEnd.
     */
    public void release() {
        isEnd = true;
        try {
            mListenerThread.interrupt();
            mListenerThread = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    Thread mListenerThread;
    /**
     * Acts only when connectivity changes to online. Because mIsOnline starts true, a device that
     * is offline and then online yields one reload: a poll reads false, a later poll reads true
     * and posts RECONNECT_INTERNET two seconds later, replacing any reload still pending.
     */
    private void startChecknetThread() {
        if(mListenerThread != null){
            release();
        }
        mListenerThread = new Thread() {
            @Override
            public void run() {
                while (!isEnd){
                    boolean isOnline  = InternetUtil.isOnline();
                    if(mIsOnline != isOnline ){
                        if(isOnline){
                            mHandler.removeMessages(RECONNECT_INTERNET);
                            mHandler.sendEmptyMessageDelayed(RECONNECT_INTERNET,2*1000);
                        }
                    }
                    mIsOnline = isOnline;
                    try {
                        sleep(10000);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                        isEnd = true;
                    }
                }
            }
        };
        mListenerThread.start();

    }
    /**
     * JavaScript, DOM storage and databases are on, file access is off, pages may open windows and
     * mixed HTTP/HTTPS content is allowed; the cache is cleared before any page loads.
     */
    private void initWebView(){
        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        //设置是否支持 JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        clearWebviewCache();
        mLoadProgressBar = findViewById(R.id.pb_load_progress);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The crash reporter's JavaScript monitor is attached again on every progress
                // update rather than once, so each page load passes through it.
                CrashReport.setJavascriptMonitor(mWebView, true, true);
                super.onProgressChanged(view, newProgress);
                mLoadProgressBar.setProgress(newProgress);

            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.d("720", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        mWebView.setWebViewClient(new MyWebviewClient());
    }
    /**
     * Leaving the foreground ends the whole app, not just this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e(TAG,"onStop>>>>>>>");
        exitApp();
    }

    /**
     * Back runs the same teardown as onStop instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        exitApp();
    }

    /**
     * Teardown order: clear the WebView, unregister the receiver, stop polling, close the dialog
     * and video, disconnect MQTT, stop InstallAppService, finish, then end the process with
     * System.exit(0); isrelease makes any later call a no-op.
     */
    private void exitApp() {
        LogUtil.e(TAG,"退出APP>>>>>>>");
        if(isrelease){
            return;
        }
        clearWebviewCache();
        unregisterReceiver(netWorkStateReceiver);
        release();
        dismissDialog();
        ConstantUtil.stopVideo(mVideoView);
        XuanWuMqtt.getInstance(this).disConnect();
        stopService(new Intent(MainActivity.this, InstallAppService.class));
        finish();
        isrelease = true;
        System.exit(0);
    }


    /**
     * Full stops the video and, in portrait, hides the bottom video container. Top and Bottom take
     * identical steps: refresh path, set the WebView background fully transparent (alpha 0), start
     * the video with errorListener and, in portrait, show the container. In landscape the
     * container's visibility is never touched.
     */
    private void updateView(ScreentType type) {
        switch (type){
            case Full:
                ConstantUtil.stopVideo(mVideoView);
                if(!ConstantUtil.IsLandscape) {
                    findViewById(R.id.ll_bottom_video).setVisibility(View.GONE);
                }
                break;
            case Bottom:
                updateVideoPath();
                mWebView.setBackgroundColor(Color.argb(0x00,0x00,0x00,0x00));
                ConstantUtil.startPlayVideo(MainActivity.this, mVideoView,path,errorListener);
                if(!ConstantUtil.IsLandscape) {
                    findViewById(R.id.ll_bottom_video).setVisibility(View.VISIBLE);
                }
                break;
            case Top:
                updateVideoPath();
                mWebView.setBackgroundColor(Color.argb(0x00,0x00,0x00,0x00));
                ConstantUtil.startPlayVideo(MainActivity.this,mVideoView,path,errorListener);
                if(!ConstantUtil.IsLandscape) {
                    findViewById(R.id.ll_bottom_video).setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets path to the bundled video for currentLanguage only when no video_path is saved; a
     * saved path leaves the field as it is.
     */
    private void updateVideoPath() {
        if(XuanWuSharepreference.getInstance(this).getString("video_path",null) == null){
            if(currentLanguage.equals("en-US")){
                path = "android.resource://" + getPackageName() + "/" + R.raw.video_en_us;
            }else{
                path = "android.resource://" + getPackageName() + "/" + R.raw.video_zh_cn;
            }
        }
    }

    /**
     * The show is posted with runOnUiThread so the dialog is touched only on the UI thread,
     * whichever thread calls this.
     */
    @Override
    public void showDialog() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mProgressDialog != null){
                        mProgressDialog.show();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Dismisses the dialog only if it is showing, then applies the bar-hiding flags again.
     */
    @Override
    public void dismissDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        hideBottomUIMenu();
    }
    private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * A payload that is not JSON or has no url key throws JSONException, so the whole message is
     * dropped: no layout change, no load and no device report. FullScreen, Top and Bottom, or
     * their Debug variants, map to a ScreentType; Top and Bottom apply after three seconds, while
     * Full, an unknown style or no style apply at once.
     */
    @Override
    public void ReceiveData(String content) {
        if(content != null){
            int delayTime = 3*1000;
            try {
                ScreentType style = ScreentType.Full;
                LogUtil.e(TAG,"content:"+content);
                JSONObject json = new JSONObject(content);
                String tempUrl = json.getString("url");
                if(json.has("style")){
                    String tempstyle = json.getString("style");
                    if(tempstyle.equals("FullScreen")||tempstyle.equals("DebugFullScreen")){
                        style = ScreentType.Full;
                        delayTime = 0;
                    }else if(tempstyle.equals("Top")||tempstyle.equals("DebugTop")){
                        style = ScreentType.Top;
                    }else if(tempstyle.equals("Bottom")||tempstyle.equals("DebugBottom")){
                        style = ScreentType.Bottom;
                    }else{
                        style = ScreentType.Full;
                        delayTime = 0;
                    }
                }else {
                    delayTime = 0;
                }
                // The locale is saved before the layout message is queued, so updateVideoPath sees
                // the new language when the delayed update runs.
                if(json.has("locale")){
                    String locale = json.getString("locale");
                    XuanWuSharepreference.getInstance(this).saveColume("key_video_language",locale);
                    currentLanguage = XuanWuSharepreference.getInstance(this).getString("key_video_language","zh-CN");
                }
                // A new message cancels any layout change still pending from an earlier one before
                // queuing its own.
                mHandler.removeMessages(UPDATE_VIEW);
                Message msg = new Message();
                msg.what = UPDATE_VIEW;
                msg.obj = style;
                mHandler.sendMessageDelayed(msg,delayTime);
                // An empty url changes the layout but loads nothing. Otherwise the cache is
                // cleared first so the page is fetched fresh, and currentUrl is updated so
                // reconnects reload this page.
                if(tempUrl!= null && tempUrl.length() >0){
                    String url = mSelectUrl +tempUrl;
                    if(isSameOrigin(url)){
                        clearWebviewCache();
                        currentUrl = url;
                        LogUtil.e(TAG,"currentUrl>>>>>>>>"+currentUrl);
                        mWebView.loadUrl(currentUrl);
                    }else{
                        LogUtil.e(TAG,"ignored url>>>>>>>>"+url);
                    }
                }
                pubDeviceInfo();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Compares scheme and host ignoring case and ports exactly; getPort is -1 when no port is
     * written, so an explicit default port and an omitted one count as different, and a null base
     * scheme or host always fails.
     */
    private boolean isSameOrigin(String url) {
        Uri base = Uri.parse(mSelectUrl);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }
    /**
     * Created while the activity is constructed, on the main thread, so updateView and reloads run
     * there whichever thread posts the message.
     */
    Handler mHandler  = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what){
                case UPDATE_VIEW:
                    ScreentType style = (ScreentType)msg.obj;
                    updateView(style);
                    break;
                case RECONNECT_INTERNET:
                    LogUtil.e(TAG,"网络重新连接了 刷新页面");
                    // Nothing to reload before the first accepted URL.
                    if(currentUrl != null){
                        clearWebviewCache();
                        mWebView.loadUrl(currentUrl);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The obj of an UPDATE_VIEW message is always a ScreentType.
     */
    final int UPDATE_VIEW = 1111;
    /**
     * Message code for a reload request from the polling thread.
     */
    final int RECONNECT_INTERNET = 2222;
    /**
     * Ends the polling loop once set; written by release and by an interrupted sleep.
     */
    boolean isEnd = false;
    /**
     * Last connectivity state seen by the poller; because it starts true, the first poll reloads
     * nothing.
     */
    boolean mIsOnline = true;
    NetWorkStateReceiver netWorkStateReceiver;
    /**
     * On a playback error, stops the player and falls back to the bundled Chinese video with no
     * error listener, so a failing fallback cannot re-enter here; it also writes null to the saved
     * video_path. The local path shadows the field, which keeps its old value, and returning true
     * marks the error as handled.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            LogUtil.e(TAG," MediaPlayer onError >>>>>"+what+"  extra:"+extra);
            mediaPlayer.stop();
            mediaPlayer.setLooping(false);
            mVideoView.pause();
            mVideoView.stopPlayback();
            String path = "android.resource://" + getPackageName() + "/" + R.raw.video_zh_cn;
            ConstantUtil.startPlayVideo(MainActivity.this, mVideoView,path,null);
            XuanWuSharepreference.getInstance(MainActivity.this).saveColume("video_path",null);
            Toast.makeText(MainActivity.this,getString(R.string.play_erro),Toast.LENGTH_LONG).show();
            return true;
        }
    };
    String currentLanguage;

    /**
     * Requests for two fixed video addresses are answered with a bundled PNG, the landscape
     * variant when IsLandscape is set; returning null lets every other request load normally. The
     * progress bar shows from page start until page finish.
     */
    class MyWebviewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String tempUrl = request.getUrl().toString();
            if(tempUrl != null && (tempUrl.equals("https://share1.cdn-host.example/TVB_V2.mp4") ||tempUrl.equals("https://share1.cdn-host.example/TVB2.mp4"))){
                int rawId = R.raw.img_vv_bg;
                if(ConstantUtil.IsLandscape){
                    rawId = R.raw.img_land_bg;
                }
                return new WebResourceResponse("image/png","UTF-8",getResources().openRawResource(rawId));
            }
            return null;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mLoadProgressBar.setVisibility(View.VISIBLE);
            LogUtil.e(TAG,">>>>>>>>>>onPageStarted  url :"+url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mLoadProgressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Clears the cache including disk files, the back history, find-in-page matches, remembered
     * SSL decisions and form data; callers run it before each load so no earlier page state
     * carries over.
     */
    private void clearWebviewCache() {
        //清理缓存
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearMatches();
        mWebView.clearSslPreferences();
        mWebView.clearFormData();
    }
    /**
     * Field initializers run at construction, so this is set before onCreate builds the intent
     * filter, even though it is declared last.
     */
    private String DATE_CHANGE_ACTION = "android.intent.action.DATE_CHANGED";
}
