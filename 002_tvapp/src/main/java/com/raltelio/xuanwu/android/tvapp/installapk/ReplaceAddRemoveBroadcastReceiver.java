/*
 * Relaunches this app after its own package has been replaced by an update. Only
 * ACTION_PACKAGE_REPLACED broadcasts are acted on; any other action is just logged.
 */
package com.raltelio.xuanwu.android.tvapp.installapk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

public class ReplaceAddRemoveBroadcastReceiver extends BroadcastReceiver {

    private String TAG = "ReplaceAddRemoveBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.e(TAG,"intent >>>>>>action:"+intent.getAction());
        // 替换完成后处理
        if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())){
            Uri uri = intent.getData();
            // The data URI has the form package:<name>; without it there is no package to compare.
            if (uri==null){
                return;
            }
            LogUtil.e(TAG,"packageName:"+context.getPackageName()+"  "+uri.getEncodedSchemeSpecificPart());
            // The scheme-specific part is the updated package's name, so only an update to this
            // app, not to other packages, shows the toast and restarts it.
            if (context.getPackageName().equals(uri.getEncodedSchemeSpecificPart())){
                Toast.makeText(context,"更新安装成功",Toast.LENGTH_LONG).show();
                Intent mainActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()); // 打开你的应用的Intent
                // A receiver's context has no activity task, so starting the launch activity needs
                // NEW_TASK.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 为Intent设置FLAG_ACTIVITY_NEW_TASK
                context.startActivity(mainActivityIntent); // 启动主Activity
            }
        }
    }
}
