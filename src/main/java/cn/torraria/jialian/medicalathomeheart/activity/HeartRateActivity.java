/*
 * Runs a heart-rate measurement screen. It binds to BluetoothService with the measurement type
 * from the intent and gives the service the chart view and a listener. It shows a start countdown,
 * the remaining time and electrode fall-off warnings. Service callbacks and a local countdown
 * thread only post messages to mHandler, which updates views on the main thread and drops updates
 * while m_isFocus is false. On the first end report the screen closes; unless the user stopped it
 * or the file id is empty, it first opens HeartCommitActivity with that id.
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
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.base.Utils;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.service.BluetoothService;
import cn.torraria.jialian.medicalathomeheart.view.heart.HeartRateView;

public class HeartRateActivity extends Activity {
    /**
     * Message what codes for mHandler: the pre-start countdown, the remaining-time hint, the
     * fall-off status and the long-measurement hint.
     */
    private static final int HANDLE_START_COUNTING = 0x01;
    private static final int HANDLE_COUNT_DOWN_HINT = 0x02;
    private static final int HANDLE_FALL_OFF_STATUS = 0x03;
    private static final int HANDLE_LONG_TYPE = 0x04;

    private TextView mStartCount;
    /**
     * Number of one-second steps in the start countdown, copied from ConfigFile.RateDown in
     * onCreate.
     */
    private int rateCountDown = 0;
    /**
     * Set before every stopSurvey call, so the end report that follows closes the screen without
     * opening the form.
     */
    private boolean m_userStop = false;

    private View countDownPopView = null;
    private View fallOffPopView = null;
    private TextView fallOffPopInfo = null;

    private HeartRateView mHeartRateView = null;
    private TextView tvRateHint = null;
    private String m_fileid = "";

    /**
     * True from the first onResume until onDestroy; mHandler ignores every update while it is
     * false.
     */
    private boolean m_isFocus = false;
    private BluetoothService.HeartRateBinder heartRateBinder = null;
    private BluetoothService.SurveyChangedListener surveyChangedListener = null;

    /**
     * Values of the "type" extra, which is passed on to BluetoothService; the quick type hides the
     * stop button.
     */
    public static final int TYPE_QUICK_MEASURE = 0;
    public static final int TYPE_LONG_MEASURE = 1;

    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int countDown = 0;
            switch (msg.what) {
                case HANDLE_LONG_TYPE:
                    if (!m_isFocus)
                        break;
                    tvRateHint.setText("长程测量中...");
                    break;
                case HANDLE_COUNT_DOWN_HINT:
                    countDown = (int) msg.obj;
                    if (!m_isFocus)
                        return;
                    // The remaining time comes in seconds and is turned into milliseconds for
                    // formatTime; for example, a remain of 125 is passed as 125000.
                    tvRateHint.setText("测量中，" + Utils.formatTime(countDown * 1000L) + " 后结束");
                    break;
                case HANDLE_START_COUNTING:
                    countDown = (int) msg.obj;
                    if (!m_isFocus)
                        return;
                    Log.d("BluetoothService", "页面显示：倒计时=" + countDown);
                    // The countdown thread ends with 0, which hides the countdown overlay; the
                    // values 3, 2 and 1 are drawn in red.
                    if (countDown == 0) {
                        countDownPopView.setVisibility(View.GONE);
                    } else {
                        mStartCount.setTextColor(getResources().getColor(countDown <= 3 ? android.R.color.holo_red_light : android.R.color.black));
                        mStartCount.setText(countDown + "");
                    }
                    break;
                case HANDLE_FALL_OFF_STATUS:
                    int status = (int) msg.obj;
                    if (!m_isFocus)
                        return;

                    // 1: electrode off, 2: signal offset, 3: both, otherwise normal
                    switch (status) {
                        case 1:
                            fallOffPopView.setVisibility(View.VISIBLE);
                            fallOffPopInfo.setText("电极片脱落");
                            break;
                        case 2:
                            fallOffPopView.setVisibility(View.VISIBLE);
                            fallOffPopInfo.setText("信号偏置");
                            break;
                        case 3:
                            fallOffPopView.setVisibility(View.VISIBLE);
                            fallOffPopInfo.setText("电极片脱落|信号偏置");
                            break;
                        default:
                            fallOffPopView.setVisibility(View.GONE);
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Opens the screen with a TYPE_ constant in the "type" extra; onCreate falls back to quick
     * measurement when the extra is absent.
     */
    public static void startActivity(Activity activity, int type) {
        Intent intent = new Intent(activity, HeartRateActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole measurement.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_heart_rate);

        rateCountDown = ConfigFile.RateDown;
        // Builds the listener before binding, so onServiceConnected always has one to register.
        initCallbackListener();

        m_userStop = false;
        countDownPopView = findViewById(R.id.pop_bg);
        fallOffPopView = findViewById(R.id.fall_off);
        fallOffPopInfo = (TextView) findViewById(R.id.tv_tip);
        mStartCount = (TextView) findViewById(R.id.count_text);

        mHeartRateView = (HeartRateView) findViewById(R.id.heartRateViewPro);
        tvRateHint = (TextView) findViewById(R.id.tv_rate_hint);
        Button btnStop = (Button)findViewById(R.id.btn_stop);

        // The fall-off popup's cancel button stops the survey as a user stop; before the service
        // connects it does nothing.
        findViewById(R.id.btn_cancel_with_fall_off).setOnClickListener(v -> {
            if (null != heartRateBinder) {
                m_userStop = true;
                heartRateBinder.stopSurvey();
            }
        });

        // The start countdown runs on its own thread and clock, independent of the service
        // connection.
        doCountDownThread();
        int type = getIntent().getIntExtra("type", TYPE_QUICK_MEASURE);
        Intent intent = new Intent(this, BluetoothService.class);
        intent.putExtra("type", type);
        // BIND_AUTO_CREATE creates the service if needed; the measurement type travels in the bind
        // intent.
        bindService(intent, mBluetoothServiceConnection, BIND_AUTO_CREATE);

        if (type == TYPE_QUICK_MEASURE) {
            btnStop.setVisibility(View.GONE);
        }

        btnStop.setOnClickListener(v -> {
            try {
                if (null != heartRateBinder) {
                    m_userStop = true;
                    heartRateBinder.stopSurvey();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void initCallbackListener() {
        surveyChangedListener = new BluetoothService.SurveyChangedListener() {
            @Override
            public void onSurveyEnd(String fileId) {
                // m_recvStop lets only the first end report act; any later one returns at once.
                if (m_recvStop)
                    return;

                m_recvStop = true;
                m_fileid = fileId;

                // A user stop or an empty file id just closes the screen. fileId must not be null
                // here, because isEmpty is called on it.
                if (m_userStop || fileId.isEmpty()) {
                    finish();
                    return;
                }

                // runOnUiThread runs the block at once when already on the UI thread, and
                // otherwise posts it there.
                runOnUiThread(() -> {
                    Intent intent = new Intent();
                    intent.putExtra("fileid", m_fileid);
                    intent.setClass(HeartRateActivity.this, HeartCommitActivity.class);
                    startActivity(intent);
                    finish();
                });
            }
            @Override
            public void onSurveying(int remain) {
                // remain is boxed into msg.obj as an Integer, and handleMessage unboxes it with an
                // (int) cast.
                Message msg = mHandler.obtainMessage();
                msg.what = HANDLE_COUNT_DOWN_HINT;
                msg.obj = remain;
                mHandler.sendMessage(msg);
            }
            @Override
            public void onFallOffStatusChanged(int status) {
                Message msg = mHandler.obtainMessage();
                msg.what = HANDLE_FALL_OFF_STATUS;
                msg.obj = status;
                mHandler.sendMessage(msg);
            }
        };
    }

    /**
     * Set by the first onSurveyEnd and never cleared, so each new instance of the screen handles
     * one end report.
     */
    private boolean m_recvStop = false;

    private void doCountDownThread() {
        new Thread(() -> {
            // Posts rateCountDown + 1 values, one per second; with RateDown 5 that is 5, 4, 3, 2,
            // 1, 0, with the 0 arriving about five seconds in.
            for (int indexCount = rateCountDown; indexCount >= 0; indexCount--) {
                Message msg = mHandler.obtainMessage();
                msg.what = HANDLE_START_COUNTING;
                msg.obj = indexCount;
                mHandler.sendMessage(msg);
                SystemClock.sleep(1000);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_isFocus = true;
    }
    @Override
    protected void onDestroy() {
        // Cleared first, so messages still queued in mHandler leave the views alone.
        m_isFocus = false;
        super.onDestroy();
        // Stops any survey still running when the screen goes away; as a user stop, so the
        // resulting onSurveyEnd opens no form.
        try {
            if (null != heartRateBinder) {
                m_userStop = true;
                heartRateBinder.stopSurvey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unbinds only after stopSurvey, so the stop request goes through a binder that is still
        // bound.
        unbindService(mBluetoothServiceConnection);
    }

    private final ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the service receives the chart view to draw into and the listener
            // that reports progress, fall-off status and the end of the survey.
            heartRateBinder = ((BluetoothService.HeartRateBinder) service);
            heartRateBinder.bindHeartRateView(mHeartRateView);
            heartRateBinder.bindSurveyChangedListener(surveyChangedListener);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };
}
