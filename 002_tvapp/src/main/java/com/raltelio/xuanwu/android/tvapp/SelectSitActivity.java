/*
 * Lets the viewer pick one of two sites, stored as 0 or 1 under key_select_country, then opens
 * BootActivity. A ten-second countdown on mHandler opens it automatically with whatever is
 * selected, and pressing next does the same sooner. Both paths go through startBootActivity, which
 * cancels the countdown, saves the choice and finishes this screen.
 */
package com.raltelio.xuanwu.android.tvapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelio.xuanwu.android.tvapp.util.XuanWuSharepreference;

public class SelectSitActivity extends Activity implements View.OnClickListener {
    private ImageView mSelectSingapore;
    private ImageView mSelectChina;
    private  int selectType = 0;
    private TextView mTvTimer;
    private int maxTime = 10;
    /**
     * Each message 11 decrements and shows maxTime, then schedules the next tick one second later
     * until the count reaches 0: the label reads 10, then 9 after one second, and after ten ticks
     * it reads 0 and BootActivity opens.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if(msg.what==11){
                maxTime --;
                mTvTimer.setText(""+maxTime);
                if(maxTime==0){
                    startBootActivity();
                }else {
                    mHandler.sendEmptyMessageDelayed(11,1000);
                }
            }
        }
    };

    /**
     * requestWindowFeature must come before setContentView, or Android throws; the saved choice
     * defaults to 0, and the first tick is queued for one second later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sit);
        findViewById(R.id.rl_select_china).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        findViewById(R.id.rl_select_singapore).setOnClickListener(this);
        mSelectChina = findViewById(R.id.iv_select_china);
        mSelectSingapore = findViewById(R.id.iv_select_singapore);
        selectType = XuanWuSharepreference.getInstance(this).getInt("key_select_country",0);
        mTvTimer = findViewById(R.id.tv_timer);
        mHandler.sendEmptyMessageDelayed(11,1000);
        mTvTimer.setText(""+maxTime);
        updateSelectState();
    }

    /**
     * Shows the marker for the current choice and gives it focus; a stored value other than 0 or 1
     * leaves both markers as they are.
     */
    private void updateSelectState() {
        if(selectType == 0){
            mSelectChina.setVisibility(View.VISIBLE);
            mSelectSingapore.setVisibility(View.GONE);
            mSelectChina.requestFocus();
        }else if(selectType == 1){
            mSelectChina.setVisibility(View.GONE);
            mSelectSingapore.setVisibility(View.VISIBLE);
            mSelectSingapore.requestFocus();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_select_china:
                selectType = 0;
                updateSelectState();
                break;
            case R.id.rl_select_singapore:
                selectType = 1;
                updateSelectState();
                break;
            case R.id.tv_next:
                startBootActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Removing pending ticks first keeps a late tick from starting BootActivity a second time
     * after next is pressed.
     */
    private void startBootActivity() {
        mHandler.removeMessages(11);
        XuanWuSharepreference.getInstance(this).saveInt("key_select_country",selectType);
        startActivity(new Intent(this,BootActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed or recreated screen stops its countdown, so only the live one opens BootActivity.
        mHandler.removeMessages(11);
    }
}
