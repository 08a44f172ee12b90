/*
 * Lets the user wait for a Bluetooth ECG device to connect and then choose a measurement mode.
 * onCreate binds BluetoothService, and when the binder arrives the activity registers itself as
 * the listener and starts a device search. Service callbacks write status text into tips and post
 * to a main-thread handler, which shows it and enables both measure buttons once status 5 has been
 * seen. While status stays 3, a worker thread counts seconds into tips and restarts the search
 * after five. tips, isReady, m_timerCount and m_connStatus are shared by the callbacks, the
 * handler and that thread.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.base.SimpleActivity;
import cn.torraria.jialian.medicalathomeheart.config.bean.AccountInfo;
import cn.torraria.jialian.medicalathomeheart.db.AccountDao;
import cn.torraria.jialian.medicalathomeheart.service.BluetoothService;
import cn.torraria.jialian.medicalathomeheart.view.assembly.view.AccountInfoView;
import cn.torraria.jialian.medicalathomeheart.view.titlebar.SimpleTitleBar;

import java.lang.ref.WeakReference;

public class SearchDeviceECGActivity extends SimpleActivity implements BluetoothService.BluetoothChangedListener{
    private static final String TAG = "JIALIAN";
    private TextView tvConnectStatusShow;//设备状态
    private ImageView btnQuickMeasure;//快速监测
    private ImageView btnLongMeasure;//长时间监测

    /**
     * Written by the status callback and the worker thread, read by the handler when it refreshes
     * the label.
     */
    private String tips = null;
    /**
     * Set only when status 5 arrives; the handler enables the measure buttons once it is true.
     */
    private boolean isReady = false;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so the click paths
     * check it first.
     */
    private BluetoothService.HeartRateBinder mHeartRateBinder = null;//声明调用设备的对象

    /**
     * Created in onCreate on the main thread, so messages posted from any thread are handled
     * there; the message code is not inspected.
     */
    private Handler textChangeHandle = null;//handler与主线程交互

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("SearchDeviceECGActivity", "onServiceConnected is running");
            mHeartRateBinder = (BluetoothService.HeartRateBinder) service;
            mHeartRateBinder.bindBluetoothChangedListener(SearchDeviceECGActivity.this);
            mHeartRateBinder.startSearchDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mHeartRateBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search_device);

        Intent i = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later through
        // serviceConnection.
        this.bindService(i, this.serviceConnection, Service.BIND_AUTO_CREATE);
        initController();
        textChangeHandle = new WeakReferenceHandler(this);
    }

    private void initController() {
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarClickedListener(position -> {
            if (position == 0) { // 左侧返回按钮
                if (mHeartRateBinder != null) {
                    mHeartRateBinder.stopSurvey();
                }
                this.finish();
            }
        });

        tvConnectStatusShow = (TextView) findViewById(R.id.tv_connect_status);
        btnQuickMeasure = (ImageView) findViewById(R.id.btn_survey);
        btnLongMeasure = (ImageView) findViewById(R.id.btn_long_survey);
        Button btnCodeAddress = (Button) findViewById(R.id.btn_code_address);

        LinearLayout userDetail = (LinearLayout) findViewById(R.id.layout_users);
        AccountInfoView accountInfoView = new AccountInfoView(this);
        userDetail.addView(accountInfoView, 0);

        btnQuickMeasure.setEnabled(false);
        btnLongMeasure.setEnabled(false);
        btnCodeAddress.setVisibility(View.INVISIBLE);

        AccountInfo accountInfo = new AccountDao(this).getLastLoginAccount();
        // Shown only when the last logged-in account name contains "test"; no stored account
        // leaves it hidden.
        if(accountInfo != null && accountInfo.account.contains("test")) {
            btnCodeAddress.setVisibility(View.VISIBLE);
        }else{
            btnCodeAddress.setVisibility(View.INVISIBLE);
        }

        // 测量类型：1 长时间监测，0 快速监测
        btnLongMeasure.setOnClickListener(v -> {
            // The survey type is set on the service before HeartRateActivity opens, and this
            // screen then closes; with no binder the click does nothing.
            if (mHeartRateBinder != null) {
                mHeartRateBinder.setSurveyType(1);
                HeartRateActivity.startActivity(SearchDeviceECGActivity.this, 1);
                finish();
            }
        });

        btnQuickMeasure.setOnClickListener(v -> {
            if (mHeartRateBinder != null) {
                mHeartRateBinder.setSurveyType(0);
                HeartRateActivity.startActivity(SearchDeviceECGActivity.this, 0);
                finish();
            }
        });

        btnCodeAddress.setOnClickListener(view -> {
            if (mHeartRateBinder == null) {
                return;
            }
            String strAddress = mHeartRateBinder.getDeviceAddress();
            Intent intent = new Intent(SearchDeviceECGActivity.this, CodeAddressActivity.class);
            intent.putExtra("address", strAddress);
            startActivity(intent);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the bindService call in onCreate. The connection is dropped afterwards.
        if(null != serviceConnection) {
            this.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    @Override
    public void onConnectStatusChanged(int status, String message) {
        // Status 5 starts the survey and sets isReady; any other status shows the service's
        // message as given.
        if (status == 5) { // 5：连接成功
            mHeartRateBinder.startSurvey();
            isReady = true;
            this.tips = "连接成功，请选择测量方式";
        } else {
            this.tips = message;
        }
        textChangeHandle.sendEmptyMessage(0);
        // A countdown thread starts only for status 3 while no count is in progress (m_timerCount
        // is 0).
        if(status == 3 && m_timerCount == 0) { // 3：连接中
            ConningThread connThread = new ConningThread();
            Thread curThread = new Thread(connThread);
            curThread.start();
        }
        // Leaving status 3 resets the count, and setting m_connStatus below also ends a running
        // ConningThread, whose loop needs status 3.
        if(status != 3) {
            m_timerCount = 0;//连接状态变掉，定时器重置，下次重新计数
        }
        this.m_connStatus = status;//保存设备连接的状态
    }

    @Override
    public void onReady() {
        synchronized (this) {
            if (!isReady) {
                Log.d(TAG, "界面  onReady...");
            }
        }
    }

    @Override
    public void onBluetoothStatusChanged(int status) {
        Log.d(TAG, "界面  onBluetoothStatusChanged...");
    }

    @Override
    public void onStartFail() {
        Log.e(TAG, "界面  onStartFail...");
        if (mHeartRateBinder != null) {
            mHeartRateBinder.stopSurvey();
        }
        finish();
    }

    /**
     * Holds the activity weakly so queued messages do not keep it reachable; a cleared reference
     * drops the message.
     */
    private static class WeakReferenceHandler extends Handler {
        private final WeakReference<SearchDeviceECGActivity> mTarget;

        private WeakReferenceHandler(SearchDeviceECGActivity target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchDeviceECGActivity target = mTarget.get();
            if (target == null) {
                return;
            }
            // Messages 0 and 1 are handled alike; the buttons are only ever enabled here, never
            // disabled.
            target.tvConnectStatusShow.setText(target.tips);
            if (target.isReady) {
                target.btnQuickMeasure.setEnabled(true);
                target.btnLongMeasure.setEnabled(true);
            }
        }
    }

    //线程做定时切换提示字
    int m_timerCount = 0;
    /**
     * Last status from onConnectStatusChanged; the worker loop runs only while it is 3.
     */
    int m_connStatus = 0;

    /**
     * Example: status 3 at count 0 shows "设备正在连接中...1" through "...5", one per second; after the
     * fifth sleep the count is 5, and if status is still 3 the search restarts, then the count
     * returns to 0 so a later status 3 can start a new round.
     */
    class ConningThread extends Thread{
        @Override
        public void run() {
            while (m_timerCount < 5 && m_connStatus == 3) {
                tips = String.format("设备正在连接中...%s", m_timerCount + 1);
                textChangeHandle.sendEmptyMessage(1);//再次发送主线程对handler处理
                Log.i(TAG, "界面 thread 等待特征值...");
                SystemClock.sleep(1000);
                m_timerCount++;
            }
            if(m_connStatus == 3) {
                Log.i(TAG,  "界面  重新搜索startSearchDevices...");
                mHeartRateBinder.startSearchDevices();
            }
            m_timerCount = 0;
        }
    }
}
