/*
 * Installs and launches a companion plugin app on a rooted device, and installs APK files
 * silently. installPluginApp copies bundled files on a worker thread and installs the plugin only
 * when its package is absent; startApp launches the plugin if it is present and otherwise falls
 * back to that install path. install and installPlugin both check that the file exists and that
 * root is available, broadcast ACTION_PACKAGE_INSTALLED, then call PackageUtils.installSilent and
 * log the result code. Without root, installs and reboot only log and return.
 */
package com.raltelio.xuanwu.android.tvapp.installapk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.raltelio.xuanwu.android.tvapp.util.FileOperation;
import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

import java.io.File;

public class InstallApkUtil {

    private static String TAG = "InstallApkUtil";
    /**
     * Broadcast just before each silent install starts, by both install and installPlugin.
     */
    public static final String ACTION_PACKAGE_INSTALLED = "com.xuanwu.installing";


    public static void installPluginApp(final Context context) {
        // Runs on a separate thread so the blocking file copy and install stay off the caller's
        // thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                LogUtil.e(TAG,"  installPluginApp ");
                FileOperation.copyFiles(context,"installapp",FileOperation.INSTALL_APP_PATH);
                // Skips the install when the plugin package is already present, so repeated calls
                // only recopy the files.
                if (!checkPackInfo(context,"com.raltelio.installplugin720")) {
                    InstallApkUtil.installPlugin(FileOperation.INSTALL_APP_PATH + "installplugin720-release.apk",context);
                }
            }
        }.start();
    }

    public static void reboot(Context context){
        if(ShellUtils.checkRootPermission()){
            PackageUtils.reboot(context);
            LogUtil.e(TAG, "重启设备》》》>>>>>>>");
        }else{
            LogUtil.e(TAG, ">>>>>>>>>没有root权限>>>>>>>");
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; the catch
     * leaves packageInfo null, so the result is false.
     */
    private static boolean checkPackInfo(Context context, String packname) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    public static void startApp(Context context) {
        //判断插件是否安装
        if (checkPackInfo(context,"com.raltelio.installplugin720")) {
            LogUtil.e("InstallApk","启动 插件 APP");
            Intent intent = new Intent();
            ComponentName comp = new ComponentName("com.raltelio.installplugin720", "com.raltelio.installplugin720.MainActivity");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
            intent.putExtra("is_from_xuanwu", true);
            // NEW_TASK is needed because the context may be a service or application context,
            // which has no task to start an activity in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            LogUtil.e("InstallApk","启动 插件 Service ");
        }else {
            // The install does not launch the plugin afterwards; a later startApp call is needed
            // for that.
            installPluginApp(context);
            LogUtil.e("InstallApk","没有安装 插件  ");
        }
    }

    /**
     *   安装插件APP
     * */
    public static void installPlugin(String filePath,Context context) {
        File file = new File(filePath);
        // A missing file returns silently here, whereas install shows a toast.
        if (!file.exists()) {
            return;
        }
        if (ShellUtils.checkRootPermission()) {
            context.sendBroadcast(new Intent(ACTION_PACKAGE_INSTALLED));
            int resultCode = PackageUtils.installSilent(context, file.getAbsolutePath());  // 静默安装APK
            // Any code other than INSTALL_SUCCEEDED counts as failure.
            if (resultCode != PackageUtils.INSTALL_SUCCEEDED) {
                LogUtil.e(TAG, "安装插件失败");
            }else {
                LogUtil.e(TAG, "软件插件成功");
            }
        }else{
            LogUtil.e(TAG, ">>>>>>>>>没有root权限>>>>>>>");
        }
    }

    /**
     *   安装APP
     * */
    public static void install(String filePath,Context context) {
        File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ShellUtils.checkRootPermission()) {
            // Runs before the install: it launches the plugin when present, otherwise it starts
            // the plugin's install on a background thread alongside this one.
            startApp(context);
            context.sendBroadcast(new Intent(ACTION_PACKAGE_INSTALLED));
            int resultCode = PackageUtils.installSilent(context, file.getAbsolutePath());  // 静默安装APK
            if (resultCode != PackageUtils.INSTALL_SUCCEEDED) {
                LogUtil.e(TAG, "软件升级失败");
                Toast.makeText(context, "升级失败", Toast.LENGTH_SHORT).show();
            }else {
                LogUtil.e(TAG, "软件升级成功");
            }
        }else{
            LogUtil.e(TAG, ">>>>>>>>>没有root权限>>>>>>>");
        }
    }


}
