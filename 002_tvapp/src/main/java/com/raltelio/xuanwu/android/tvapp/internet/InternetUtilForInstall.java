/*
 * Same version check, APK download and install flow as InternetUtil, using the same Handler codes
 * (1007, 1008, 1009, 1010, 1005, 1006), with an extra log line per downloaded chunk. Here the
 * download finishing only posts 1005: installation is left to whoever handles that message, who
 * calls installAPK with a name built from the public versionNameNew. checkVersion runs first so
 * that versionNameNew holds the server's short version; otherwise the file is named
 * "720XW_APP.apk". isOnline returns false on any exception without printing it.
 */
package com.raltelio.xuanwu.android.tvapp.internet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;
import com.raltelio.xuanwu.android.tvapp.util.FileOperation;
import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.openapitools.client.ApiClient;
import org.openapitools.client.ApiException;
import org.openapitools.client.api.UserControllerApi;
import org.openapitools.client.model.AppVersion;

/**
 * 此类主要用在Service 中的更新逻辑，主要负责查询版本，下载安装文件，和apk的安装，界面更新代码直接参考InternetUitl
 */
public class InternetUtilForInstall {
    /**
     * Tag for every log call in this class, including isOnline.
     */
    private  static String TAG="InternetUitlService";
    private Handler mHandler;
    /**
     * Checked before each read; once true, downloading stops with no 1005 message.
     */
    private boolean mIsCancel=false;
    /**
     * Latest download percentage, carried as obj by 1010 and 1005.
     */
    private int mProgress;
    private Context mContext;
    private String mVersion_name="1.0";
    /**
     * Public; after checkVersion it holds the server's short version, and downloadAPK names the
     * file from it, e.g. "2.0" gives "2.0.apk", so installAPK must receive that same name.
     */
    public String  versionNameNew = "720XW_APP"; // 新版本的版本号

    /**
     * Status codes are posted from worker threads; the handler's Looper decides where they are
     * processed.
     */
    public InternetUtilForInstall(Context context, Handler handler) {
        super();
        mHandler=handler;
        mContext = context;
    }

    /**
     * 查询服务端版本号
      */
    public void  checkVersion() {

        final String  packageName = ConstantUtil.getPackageName(mContext); // 获取包名
        final int buildNumber = ConstantUtil.getVersionCode(mContext); // 获取版本号
        final String  versionName = ConstantUtil.getVersionName(mContext); // 获取版本的字符形式

        // The major version is the first character only, e.g. "3.0.2" gives "3".
        final String versionMax = versionName.substring(0,1);


        // The API call blocks on the network and so runs on its own thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {

                    ApiClient apiClient = new ApiClient();

                    LogUtil.e(TAG, ">>>>>Url:" + apiClient.getBasePath() + "  versionMax:" + versionMax + " packageName:" + packageName + " buildNumber:" + buildNumber + " versionName:" + versionName);

                    UserControllerApi apiInstance = new UserControllerApi();
                    apiInstance.setApiClient(apiClient);


                    AppVersion appVersion = apiInstance.userControllerGetLatestAppVersion(packageName);
                    if (appVersion != null) {
                        // Strictly higher server build means update: local 40 vs server 41
                        // updates; 41 vs 41 posts 1009.
                        if (buildNumber < appVersion.getBuild().intValue()) { // 有新版本
                            appVersion.getChangeLog();
                            // 解析appVersion 对象，以便更新下载
                            String downloadURL = appVersion.getInstallUrl();
                            versionNameNew = appVersion.getVersionShort();
                            // A null or one-character short version sends no message at all.
                            if (versionNameNew != null && versionNameNew.length() > 1) {

                                String versionMaxNew = versionNameNew.substring(0,1);
                                Message message = new Message();
                                    message.obj = downloadURL;

                                // "2.5" vs "3.0" gives 1007; "2.5" vs "2.6" gives 1008.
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
                    // API errors are reported as "no new version"; a null response sends nothing.
                    mHandler.sendEmptyMessage(1009);
                    LogUtil.e(TAG, "e>>>>>>>" + e.getResponseBody());
                }
            }
        };
        thread.start();

    }


    // 下载APK 文件
    public void downloadAPK(final  String  apk_file_url) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    //下载到FileOperation的MYLOG_PATH_SDCARD_DIR路径下
                    File dirs = new File(FileOperation.MYLOG_PATH_SDCARD_DIR);
                    if(!dirs.exists()){
                        // Only one directory level is created; a missing parent makes file
                        // creation fail and 1006 is posted.
                        dirs.mkdir();
                    }

                    LogUtil.e(TAG, "start  download  apk >>>" + apk_file_url);

                    URL url=new URL(apk_file_url);
                    //创建连接
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    int length = conn.getContentLength();
                    // The name derived here must later be passed to installAPK, which looks in the
                    // same directory.
                    File apkFile = new File(FileOperation.MYLOG_PATH_SDCARD_DIR, apkFileName(versionNameNew));
                    FileOutputStream fos = new FileOutputStream(apkFile);

                    try {
                        int count = 0;
                        //缓存
                        byte buf[] = new byte[1024];
                        //写入到文件中
                        while(!mIsCancel){//点击取消就停止下载.

                            // A return value of -1 marks end of stream and selects the completion
                            // branch.
                            int numread = is.read(buf);
                            count += numread;
                            //计算进度条位置
                            mProgress = (int) (((float) count / length) * 100);
                            final  Message  message = new Message();
                            if(numread >= 0){

                                //更新进度
                                LogUtil.e(TAG,"  >>>>>>>> 下载新版APP >>>>:" + mProgress);
                                message.what = 1010;
                                message.obj = mProgress;
                                mHandler.sendMessage(message);
                                fos.write(buf,0,numread);

                            }
                            else{
                                //下载完成
                                LogUtil.e(TAG,"  >>>>>>>> 下载完成>>>>." );

                                // Completion only reports; unlike InternetUtil, nothing here
                                // starts the installer.
                                message.what = 1005;
                                message.obj = mProgress;
                                mHandler.sendMessage(message);
                                break;
                            }
                        }
                    } finally {
                        // Both streams are closed on completion, cancellation or write error;
                        // errors still reach the outer catch.
                        fos.close();
                        is.close();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                    // Every failure path posts 1006 without obj.
                    final  Message  message = new Message();
                    //下载失败
                    message.what = 1006;
                    mHandler.sendMessage(message);
                }
            }
        }).start();

    }

    /**
     *  apk 文件安装
     * @param mContext
     * @param fileName
     */
    public void  installAPK(Context mContext,String  fileName) {

        // Only the last path segment of fileName is used, so the lookup always stays inside the
        // download directory; a missing file logs and returns with no message.
        File apkfile = new File(FileOperation.MYLOG_PATH_SDCARD_DIR, new File(fileName).getName());
        if (!apkfile.exists()) {
            LogUtil.e(TAG,"install  package  not exists >>>>>>>"+FileOperation.MYLOG_PATH_SDCARD_DIR+fileName);
            return;
        }
        LogUtil.e(TAG,">>>>>>>>>install  package   >>>>>>>"+FileOperation.MYLOG_PATH_SDCARD_DIR+fileName);
        LogUtil.e(TAG,"install  package Name >>>>>>>"+mContext.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows starting the installer from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // android 7.0版本对应的sdk 24
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 临时获得访问路径的读权限
            Uri uriForFile = FileProvider.getUriForFile(mContext,mContext.getPackageName() + ".fileProvider",apkfile);  // 使用这种方法，需要额外配置才能使用
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        }
        else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        try {
            // A failure to launch is printed only; the caller is not notified.
            mContext.startActivity(intent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 由版本号得到安装文件名（只取最后一级名称）
     */
    private static String apkFileName(String version) {
        // Example: "2.0" gives "2.0.apk"; any directory part in the version is dropped.
        return new File(version + ".apk").getName();
    }

    /**
     * 启动安装APK 未知来源应用管理界面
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
     * @return
     */
    public static boolean isOnline() {
        try {
            LogUtil.e(TAG,"isoncline check .....");
            // Blocks the caller; only the connect step is limited to 5000 ms, and any exception
            // yields false.
            URLConnection conn = new URL("https://www.baidu.com").openConnection();
            conn.setConnectTimeout(5000);
            conn.getInputStream().close();

        }catch (Exception e) {
            return false;
        }
        return true;
    }

}
