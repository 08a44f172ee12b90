/*
 * Implements a blood-pressure device screen. It binds to BluetoothBloodService, registers itself
 * for connection events and a survey listener for measurement updates, and starts a device search
 * once the binder arrives. The start button is enabled only after connection status 5 is reported.
 * During a survey, progress numbers or service messages are posted through a Handler into the text
 * view, and the buttons are re-enabled when the survey ends. The back button returns RESULT_OK and
 * the history button returns result code 2.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.base.SimpleActivity;
import cn.torraria.jialian.medicalathomeheart.service.BluetoothBloodService;
import cn.torraria.jialian.medicalathomeheart.view.titlebar.SimpleTitleBar;

import java.util.Locale;

public class SearchDeviceBloodActivity extends SimpleActivity implements BluetoothBloodService.BluetoothChangedListener
{
    public TextView txtMessage = null;
    private ImageView btnStart;
    private ImageView btnHistory;

    /**
     * The binder is null until the service connects and after it disconnects; the start button
     * checks it before use.
     */
    private BluetoothBloodService.HeartRateBinder mHeartRateBinder = null;

    private BluetoothBloodService.SurveyChangedListener surveyChangedListener = null;

    /**
     * The no-argument Handler uses the looper of the thread that creates this activity, the main
     * thread, so text posted through it is set there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            txtMessage.setText((String)msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search_device_blood);

        initController();
        // The listener is created before bindService, so it already exists when onServiceConnected
        // registers it.
        surveyChangedListener = new BluetoothBloodService.SurveyChangedListener()
        {
            @Override
            public void onSurveyEnd(String result) {
                btnStart.setEnabled(true);
                btnHistory.setEnabled(true);
            }

            @Override
            public void onSurveying(String notifyMessage, int status, int progress) {
                btnStart.setEnabled(false);
                btnHistory.setEnabled(false);
                Message message = SearchDeviceBloodActivity.this.mHandler.obtainMessage();
                // Status 1 shows the progress number alone, for example progress 87 becomes "87";
                // any other status shows the notify message as is.
                if(status == 1) {
                    message.obj = String.format(Locale.CHINA, "%d", progress);
                } else {
                    message.obj = notifyMessage;
                }
                SearchDeviceBloodActivity.this.mHandler.sendMessage(message);
            }
        };

        Intent intent = new Intent(this, BluetoothBloodService.class);
        this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    }

    private void initController() {
        SimpleTitleBar titleBar = findViewById(R.id.title_bar);
        txtMessage = findViewById(R.id.text_msg);
        btnStart = findViewById(R.id.blood_survey);
        btnHistory = findViewById(R.id.blood_his);
        // Starts disabled and stays so until onConnectStatusChanged reports status 5.
        btnStart.setEnabled(false);

        // Only title position 0 is handled; it returns RESULT_OK and closes.
        titleBar.setOnTitleBarClickedListener((position)->{
            if(position == 0) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        btnStart.setOnClickListener(view->{
            // 开始测量血压
            if(mHeartRateBinder != null && mHeartRateBinder.startSurvey()) {
                btnStart.setEnabled(false);
                btnHistory.setEnabled(false);
                txtMessage.setText("即将开始测量\n请保持血压计和心脏持平");
            }
        });

        btnHistory.setOnClickListener(view->{
            // Result code 2 lets the caller tell a history request apart from the RESULT_OK sent
            // by the back button.
            setResult(2);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the connection that onCreate bound, then drops the reference.
        unbindService(serviceConnection);
        serviceConnection = null;
    }

    @Override
    public void onConnectStatusChanged(int status, String sn) {
        // Only status 5 has an effect; every other status and the sn value are ignored.
        if(status == 5) {
            btnStart.setEnabled(true);

            Message message = mHandler.obtainMessage();
            message.obj = "连接成功";
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onStartFail() {
        // Closes the screen when the service reports that starting failed.
        finish();
    }

    @Override
    public synchronized void onReady() {
    }



    @Override
    public void onBluetoothStatusChanged(int status) {

    }

    /**
     * This field is initialized at construction time, before onCreate, so bindService receives a
     * non-null connection even though it is declared below.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("SearchDeviceBloodActivity", "onServiceConnected is running");
            // The listeners are registered before startSearchDevices, so events raised by the
            // search reach this activity.
            SearchDeviceBloodActivity.this.mHeartRateBinder = (BluetoothBloodService.HeartRateBinder)service;

            SearchDeviceBloodActivity.this.mHeartRateBinder
                    .bindBluetoothChangedListener(SearchDeviceBloodActivity.this);
            SearchDeviceBloodActivity.this.mHeartRateBinder
                    .bindSurveyChangedListener(SearchDeviceBloodActivity.this.surveyChangedListener);

            // 开始搜索设备
            SearchDeviceBloodActivity.this.mHeartRateBinder.startSearchDevices();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the binder cleared, clicks on the start button do nothing until the service
            // reconnects.
            SearchDeviceBloodActivity.this.mHeartRateBinder = null;
        }
    };
}
