/*
 * Shows a full-screen countdown only when started with the boolean launch extra that onCreate
 * checks, and closes at once otherwise. Each tick is a delayed message on mHandler that processMsg
 * handles by decrementing countdown, updating the TextView and scheduling the next tick. At zero
 * it starts a fixed activity in another package if that package is installed, or else resets to
 * maxTime and waits again.
 */
package com.raltelio.installplugin720;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "InstallApk";
    private TextView mTvCountDown;
    /**
     * Overriding dispatchMessage sends every message straight to processMsg; the no-argument
     * constructor binds to the creating thread's looper, here the main thread, so the view updates
     * there are allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            processMsg(msg);

        }
    };
    /**
     * A compile-time constant, which lets processMsg use it as a switch case.
     */
    private final int mMsgCountDown = 10;
    private final int mWaitTime = 1000;
    int maxTime = 10;
    int countdown = maxTime;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

      // Must run before setContentView, because the window decor is fixed once content is set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    countdown = maxTime;
    mTvCountDown = findViewById(R.id.tv_count_down);
    mTvCountDown.setText(""+ countdown );

      Intent intent = getIntent();
      if (null != intent && intent.getBooleanExtra("is_from_xuanwu", false)) {
          // The first tick comes one second later, so 10 stays on screen for a full second.
          mHandler.sendEmptyMessageDelayed(mMsgCountDown, mWaitTime);
          Log.e(">>>>>>>>" + TAG, "  from xw");
      } else {
          Log.e(">>>>>>>>" + TAG, " not  from xw app ");
          finish();
      }


  }
    private static boolean checkPackInfo(Context context, String packName) {
        PackageInfo packageInfo = null;
        try {
            // A missing package throws, which leaves packageInfo null, so the method returns
            // false.
            packageInfo = context.getPackageManager().getPackageInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }
    // Counts down once per tick; at zero launches the TV app if installed, otherwise restarts the countdown.
    private void processMsg(Message msg) {
        switch (msg.what) {

            case mMsgCountDown:
                // Pre-decrement: from 10 the ticks show 9, 8 and so on, and the tenth tick reaches
                // 0.
                if ( 0 == --countdown ) {
                    if (checkPackInfo(getApplicationContext(), "com.raltelio.xuanwu.android.tvapp")) {
                        Intent launchIntent = new Intent();
                        ComponentName cn = new ComponentName("com.raltelio.xuanwu.android.tvapp", "com.raltelio.xuanwu.android.tvapp.BootActivity");
                        launchIntent.putExtra("from_plugin", true);
                        launchIntent.setComponent(cn);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        Log.e(TAG, "启动 玄武大屏APP" );
                        finish();
                    } else {
                        // The setText below then shows 10 again, and this retry has no limit.
                        countdown = maxTime;
                        mHandler.sendEmptyMessageDelayed(mMsgCountDown, mWaitTime);
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(mMsgCountDown, mWaitTime);
                }
                mTvCountDown.setText(""+ countdown );
                break;
        }
    }

  @Override
  protected void onDestroy() {
      super.onDestroy();
      // Stops the countdown, so a closed activity neither ticks on nor starts the TV app.
      mHandler.removeMessages(mMsgCountDown);
  }
}
