/*
 * Checks a backend for a newer build of the installed app, downloads its APK and opens the system
 * installer, reporting each stage to the caller's Handler as numeric message codes. checkVersion
 * runs on a worker thread and posts 1007 or 1008 with the install URL in obj, or 1009 when there
 * is no newer build or the API call fails. downloadAPK streams that URL into
 * FileOperation.MYLOG_PATH_SDCARD_DIR, posting 1010 with a percentage per chunk, 1005 after
 * starting installation, and 1006 on error. versionNameNew is shared state: checkVersion sets it
 * and the download and install steps name the file from it, so until a check succeeds the file is
 * "720XW_APP.apk". Static helpers pick a regional service address and probe network reachability.
 */
package com.raltelio.xuanwu.android.tvapp.internet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;
import com.raltelio.xuanwu.android.tvapp.util.FileOperation;
import com.raltelio.xuanwu.android.tvapp.util.LogUtil;
import com.raltelio.xuanwu.android.tvapp.util.XuanWuSharepreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.openapitools.client.ApiClient;
import org.openapitools.client.ApiException;
import org.openapitools.client.api.UserControllerApi;
import org.openapitools.client.model.AppVersion;

public class InternetUtil {
    /**
     * Tag for every log call in this class, including the static helpers.
     */
    private static String TAG = "InternetUitl";
    private Handler mHandler;
    /**
     * Polled before each read in downloadAPK; once true the loop exits without posting 1005 or
     * starting installation.
     */
    private boolean mIsCancel = false;
    private Context mContext;
    /**
     * Last percentage computed by downloadAPK, sent as obj with 1010 and 1005.
     */
    private int mProgress;
    private String mVersion_name = "1.0";
    /**
     * Overwritten by checkVersion with the server's short version; downloadAPK and installAPK
     * derive the APK file name from it.
     */
    String  versionNameNew = "720XW_APP"; // 新版本的版本号

    /**
     * All status codes go to this handler via sendMessage from worker threads, so the handler's
     * Looper decides which thread processes them.
     */
    public InternetUtil(Context context, Handler handler) {
        super();
        mHandler = handler;
        mContext = context;
    }

    public static  String loadUrl(Context context) {

        // 按所选国家/地区选择服务地址
        String[] urlArray = new String[]{"https://service.example", "https://sg.service.example"};
        // The stored index must be 0 or 1: 0 (also the default when nothing is stored) picks the
        // first address, 1 the second; any other value falls outside the array.
        String url = urlArray[XuanWuSharepreference.getInstance(context).getInt("key_select_country", 0)];

        LogUtil.e(TAG, ">>>>>>>>>Url：" + url);
        return url;
    }

    /**
     * 查询服务端版本号
     */
    public void checkVersion() {

        final String  packageName = ConstantUtil.getPackageName(mContext); // 获取包名
        final int buildNumber = ConstantUtil.getVersionCode(mContext); // 获取版本号
        final String  versionName = ConstantUtil.getVersionName(mContext); // 获取版本的字符形式

        // Only the first character counts as the major version, e.g. "2.3.1" gives "2".
        final String versionMax = versionName.substring(0,1);


        // The API call blocks on the network, which Android forbids on the main thread, so it runs
        // on its own thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {

                    // The client keeps its default base path; the log line below records it.
                    ApiClient apiClient = new ApiClient();

                    LogUtil.e(TAG, ">>>>>Url:" + apiClient.getBasePath() + "  versionMax:" + versionMax + " packageName:" + packageName + " buildNumber:" + buildNumber + " versionName:" + versionName);

                    UserControllerApi apiInstance = new UserControllerApi();
                    apiInstance.setApiClient(apiClient);


                    AppVersion appVersion = apiInstance.userControllerGetLatestAppVersion(packageName);
                    if (appVersion != null) {
                        // An update exists only when the server build is strictly higher: local 12
                        // vs server 13 updates, 12 vs 12 posts 1009.
                        if (buildNumber < appVersion.getBuild().intValue()) { // 有新版本
                            appVersion.getChangeLog();
                            // 解析appVersion 对象，以便更新下载
                            String downloadURL = appVersion.getInstallUrl();
                            versionNameNew = appVersion.getVersionShort();
                            // A null or one-character short version posts no message at all, so
                            // the caller hears nothing in that case.
                            if (versionNameNew != null && versionNameNew.length() > 1) {

                                String versionMaxNew = versionNameNew.substring(0,1);
                                Message message = new Message();
                                message.obj = downloadURL;
                                // Compares first characters: "1.9" vs "2.0" gives 1007, "1.9" vs
                                // "1.10" gives 1008, and "9.x" vs "10.x" compares "9" with "1" and
                                // also gives 1007.
                                if (!versionMaxNew.equals(versionMax)) {
                                    message.what = 1007; // 大版本号不同
                                } else {
                                    message.what = 1008; // 大版本号相同
                                }
                                mHandler.sendMessage(message);
                            }

                        } else {  // 没有新版本
                            mHandler.sendEmptyMessage(1009);
                        }
                    }
                } catch (ApiException e) {
                    // An API error is reported exactly like "no new version"; a null response
                    // posts nothing.
                    mHandler.sendEmptyMessage(1009);
                    LogUtil.e(TAG, "e>>>>>>>" + e.getResponseBody());
                }
            }
        };
        thread.start();

    }


    /**
     * 下载文件到本地
     * @param url 文件地址
     */
    private void downloadFile(final String url) {
        final long startTime = System.currentTimeMillis();
        LogUtil.i("DOWNLOAD", "startTime=" + startTime);
        Request request = new Request.Builder().url(url).build();
        final Call call = new OkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                LogUtil.i("DOWNLOAD","download failed");
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                BufferedSink sink = null;
                try {
                    //创建一个文件
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                            url.substring(url.lastIndexOf("/") + 1));
                    sink = Okio.buffer(Okio.sink(file));
                    // writeAll drains the whole response body into the file before the success
                    // logs run.
                    sink.writeAll(response.body().source());
                    sink.close();
                    LogUtil.i("DOWNLOAD","download success");
                    LogUtil.i("DOWNLOAD","totalTime=" + (System.currentTimeMillis() - startTime));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.i("DOWNLOAD","download failed");
                } finally {
                    if (sink != null) sink.close();
                }
            }
        });
    }

    // 下载APK 文件
    public void downloadAPK(final String apk_file_url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //下载到FileOperation的MYLOG_PATH_SDCARD_DIR路径下
                    File dirs = new File(FileOperation.MYLOG_PATH_SDCARD_DIR);
                    if (!dirs.exists()) {
                        // mkdir creates only the last directory level; if a parent is missing,
                        // opening the output file fails and 1006 is posted.
                        dirs.mkdir();
                    }

                    URL url = new URL(apk_file_url);
                    //创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    int length = conn.getContentLength();
                    // The file name comes from versionNameNew, so the same name is rebuilt below
                    // for installation.
                    File apkFile = new File(FileOperation.MYLOG_PATH_SDCARD_DIR, apkFileName(versionNameNew));
                    FileOutputStream fos = new FileOutputStream(apkFile);

                    try {
                        int count = 0;
                        //缓存
                        byte buf[] = new byte[1024];
                        //写入到文件中
                        while (!mIsCancel) {//点击取消就停止下载.
                            // read returns -1 at end of stream, which selects the completion
                            // branch.
                            int numread = is.read(buf);
                            count += numread;
                            //计算进度条位置
                            mProgress = (int) (((float) count / length) * 100);
                            final Message message = new Message();
                            if (numread >= 0) {
                                //更新进度
                                message.what = 1010;
                                message.obj = mProgress;
                                mHandler.sendMessage(message);
                                fos.write(buf, 0, numread);
                            } else {
                                LogUtil.e(TAG, "  >>>>>>>> 下载完成>>>>.");
                                // Installation is started before 1005 is posted, using the same
                                // derived name so installAPK finds this file.
                                installAPK(mContext, apkFileName(versionNameNew));
                                //下载完成
                                message.what = 1005;
                                message.obj = mProgress;
                                mHandler.sendMessage(message);
                                break;
                            }
                        }
                    } finally {
                        // Runs on completion, cancellation and write errors alike; a write error
                        // then reaches the outer catch.
                        fos.close();
                        is.close();
                    }
                } catch (Exception e) {
                    // Any failure (bad URL, connection, file creation, read) ends here and posts
                    // 1006 with no obj.
                    e.printStackTrace();

                    final Message message = new Message();
                    //下载失败
                    message.what = 1006;
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * apk 文件安装
     *
     * @param mContext
     * @param fileName
     */
    public void  installAPK(Context mContext,String  fileName) {

        // getName keeps only the last path segment, so "a/b/1.2.apk" resolves to "1.2.apk" inside
        // the download directory; a missing file logs and returns with no handler message.
        File apkfile = new File(FileOperation.MYLOG_PATH_SDCARD_DIR, new File(fileName).getName());
        if (!apkfile.exists()) {
            LogUtil.e(TAG, "install  package  not exists >>>>>>>" + FileOperation.MYLOG_PATH_SDCARD_DIR + fileName);
            return;
        }
        LogUtil.e(TAG, ">>>>>>>>>install  package   >>>>>>>" + FileOperation.MYLOG_PATH_SDCARD_DIR + fileName);
        LogUtil.e(TAG, "install  package Name >>>>>>>" + mContext.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the context may be a Service or Application rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // android 7.0版本对应的sdk 24
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 临时获得访问路径的读权限
            Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", apkfile);  // 使用这种方法，需要额外配置才能使用
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        try {
            // If no activity can handle the intent, the exception is printed and the caller gets
            // no signal.
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 由版本号得到安装文件名（只取最后一级名称）
     */
    private static String apkFileName(String version) {
        // Example: "2.1" gives "2.1.apk", and "../x" gives "x.apk" because getName drops
        // directories.
        return new File(version + ".apk").getName();
    }

    /**
     * 启动安装APK 未知来源应用管理界面
     *
     * @param context
     */
    private void startInstallPermissionSettingActivity(Context context) {
        Intent intent;
        // 启动未知来源应用管理列表界面
        intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * 网络连接判断
     *
     * @return
     */
    public static boolean isOnline() {
        try {
            LogUtil.e(TAG, "isoncline check .....");
            // Blocks the calling thread, so it must run off the main thread; only the connect step
            // has the 5000 ms timeout, and any exception returns false.
            URLConnection conn = new URL("https://www.baidu.com").openConnection();
            conn.setConnectTimeout(5000);
            conn.getInputStream().close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
