/*
 * Finds a blood pressure monitor named "BPM-188" by classic Bluetooth discovery, connects to it
 * through the bound BluetoothLeBloodService, and turns its notification bytes into progress and
 * result callbacks. A client binds, gets HeartRateBinder, sets the listeners and calls
 * startSearchDevices. The search receiver matches the name, stops discovery and starts
 * connectDeviceThread, while the data receiver tracks GATT broadcasts in mConnStatus. After
 * startSurvey, payloads are reassembled in mBuffer, split into packets by parsePackage and
 * dispatched through HandleMsg. A result packet ends the survey: the reading is uploaded, a device
 * command is queued, and onSurveyEnd fires.
 */
package cn.torraria.jialian.medicalathomeheart.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.torraria.jialian.medicalathomeheart.ble.BluetoothLeBloodService;
import cn.torraria.jialian.medicalathomeheart.config.DebugLogFile;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothBloodService extends Service {
    private final static String TAG = "BluetoothService";

    // 未连接状态 待机
    public static final int CONN_CONNECT_INIT = 0;
    // 未连接状态 已扫描
    public static final int CONN_SEARCH_ING = 1;
    // 未连接状态 未扫描到设备
    public static final int CONN_SEARCH_FAIL = 2;
    //已扫描到设备，正在连接
    public static final int CONN_CONNECT_ING = 3;
    //已扫描到设备，连接失败
    public static final int CONN_CONNECT_FAIL = 4;
    // 已扫描到设备，连接成功
    public static final int CONN_CONNECT_OK = 5;

    // 测量开始
    public static final int COMMAND_START_SURVEY = 0x01;
    // 测量中
    public static final int COMMAND_SURVEY_ING = 0x02;
    // 测量结束
    public static final int COMMAND_STOP_SURVEY = 0x03;

    /**
     * State of the current survey: m_beginTick is the wall-clock start in milliseconds set by
     * startSurvey, and the three readings stay -1 until a result packet fills them.
     */
    long m_beginTick = 0;
    int m_highVal = -1;
    int m_lowVal = -1;
    int m_rateVal = -1;

    private static final int CONNECT_FAIL = 0; //连接失败
    private static final int CONNECT_SUCCESS = 1; //连接成功
    private static final int CONNECT_TIMEOUT = 2; //超时

    private BluetoothChangedListener mBluetoothChangedListener;
    private SurveyChangedListener mSurveyChangedListener;
    private BluetoothAdapter mBluetoothAdapter;
    private StringBuffer hintStringBuffer;
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeBloodService mBluetoothLeBloodService;
    /**
     * Static, so it is shared by every instance; it stays "" until a matching device is found and
     * then holds its address prefixed with "devid_".
     */
    public static String DeviceAddress = "";
    /**
     * Holds one of the CONN_* values and is passed unchanged to onConnectStatusChanged, so each
     * hint is reported with whatever status was set last.
     */
    private int mConnStatus;
    /**
     * Gates parsing: ACTION_DATA_AVAILABLE payloads are dropped while false. startSurvey sets it;
     * stopSurvey and STOP_SURVEY handling clear it.
     */
    private boolean IsSurveyStart = false;
    /**
     * Collects bytes across broadcasts so a packet split over several notifications can be joined;
     * after each receiveData it holds only the unparsed tail.
     */
    private final ByteBuffer mBuffer = ByteBuffer.allocate(60 * 1024);
    private final IBinder mBinder = new HeartRateBinder();

    public BluetoothBloodService() {
        this.mSurveyChangedListener = null;
        this.mBluetoothChangedListener = null;
        this.mBluetoothAdapter = null;
        this.hintStringBuffer = null;

        this.mDeviceName = "";
        this.mDeviceAddress = "";
        this.mBluetoothLeBloodService = null;
        this.mConnStatus = CONN_CONNECT_INIT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        hintStringBuffer = new StringBuffer();
        // Binding is asynchronous, so mBluetoothLeBloodService stays null until
        // onServiceConnected; commands issued before then are skipped by the null checks in
        // HandleMsg and connectDeviceThread.
        this.bindService(new Intent(this, BluetoothLeBloodService.class), mBluetoothServiceConnection, BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered without a Handler, so this receiver's onReceive runs on the main thread, and
        // so does the data receiver's.
        this.registerReceiver(mBluetoothSearchReceiver, intentFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            this.registerReceiver(this.mBluetoothDataReceiver, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below it, only senders holding this app's signature permission reach the receiver.
            this.registerReceiver(this.mBluetoothDataReceiver, getIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three teardown calls share one try block, so an exception from the first skips the
        // other two.
        try {
            unregisterReceiver(mBluetoothSearchReceiver);
            unregisterReceiver(mBluetoothDataReceiver);
            unbindService(mBluetoothServiceConnection);
        } catch (Exception e) {
            Log.e(TAG, "run: unregisterReceiver exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * The binder handed to local clients. The expected order is: set the listeners, call
     * startSearchDevices, and call startSurvey once the device is connected.
     */
    public class HeartRateBinder extends Binder {
        public BluetoothBloodService getService() {
            return BluetoothBloodService.this;
        }

        /**
         * 绑定回调接口
         */
        public void bindBluetoothChangedListener(BluetoothChangedListener listener) {
            setBluetoothChangedListener(listener);
        }

        public void bindSurveyChangedListener(SurveyChangedListener listener) {
            Log.d("BluetoothService", "bindSurveyChangedListener listener=" + listener);
            // May be null; HandleMsg checks for null before each survey callback.
            mSurveyChangedListener = listener;
        }

        /**
         * 启动扫描设备
         */
        public void startSearchDevices() {
            BluetoothBloodService.this.mDeviceName = "";
            // Because mDeviceName was cleared just above, startSearchDevicesThread will always
            // start a scan from this call.
            BluetoothBloodService.this.mConnStatus = CONN_SEARCH_ING;
            startSearchDevicesThread();
        }

        /**
         * 开始血压测量
         */
        public boolean startSurvey() {
            // A second call while a survey runs sends nothing; the method returns true on every
            // path.
            if (BluetoothBloodService.this.IsSurveyStart) return true;
            Message msg = new Message();
            msg.what = COMMAND_START_SURVEY;
            msg.arg1 = 1;
            // HandleMsg runs synchronously on the caller's thread, so when the LE service is bound
            // this call blocks for about 100 ms between its two writes.
            HandleMsg(msg);
            BluetoothBloodService.this.IsSurveyStart = true;
            // Cleared so that a reading from an earlier survey cannot be uploaded when this one
            // ends.
            BluetoothBloodService.this.m_highVal = -1;
            BluetoothBloodService.this.m_lowVal = -1;
            BluetoothBloodService.this.m_rateVal = -1;
            BluetoothBloodService.this.m_beginTick = System.currentTimeMillis();
            return true;
        }

        public void stopSurvey() {
            IsSurveyStart = false;
            Message msg = new Message();
            msg.what = COMMAND_STOP_SURVEY;
            msg.arg1 = 1;
            // Takes the same STOP_SURVEY path as a result packet: upload if a reading is stored,
            // the delayed device command, and onSurveyEnd with a null message, because msg.obj is
            // never set here.
            HandleMsg(msg);
        }
    }

    //启动、重启扫描设备线程
    private void startSearchDevicesThread() {
        // A non-empty mDeviceName means the monitor was already found, so no new scan starts.
        if (!Objects.equals(mDeviceName, "")) return;

        Log.d("BluetoothService", "再次搜索蓝牙搜索，启动入口：");
        searchDevicesThread().start();
    }

    private void setBluetoothChangedListener(BluetoothChangedListener listener) {
        mBluetoothChangedListener = listener;
    }

    private String getFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.CHINESE);
        Date date = new Date();
        return format.format(date);
    }

    /**
     * Message is only a carrier for what, arg1, arg2 and obj here; nothing goes through a Handler
     * queue, so each case runs on the thread of its caller.
     */
    private void HandleMsg(Message msg) {
        switch (msg.what) {
            /* 开始测量 */
            case COMMAND_START_SURVEY: {
                Log.d("BluetoothService", "开始测量0x01");
                if (mBluetoothLeBloodService != null) {
                    // The same command is written twice, 100 ms apart; if the LE service is not
                    // bound yet, nothing is sent.
                    byte[] data = {0x02, 0x40, (byte) 0xdc, 0x01, (byte) 0xa1, 0x3c};
                    Log.d("BluetoothService", "测量开始0x01");
                    mBluetoothLeBloodService.writeData(data);
                    SystemClock.sleep(100);
                    mBluetoothLeBloodService.writeData(data);
                }
                break;
            }
            /* 测量中 */
            case COMMAND_SURVEY_ING: {
                Log.d("BluetoothService", "测量中0x02");
                if (mSurveyChangedListener != null)
                    mSurveyChangedListener.onSurveying((String) msg.obj, msg.arg1, msg.arg2);
                break;
            }
            /* 测量结束 */
            case COMMAND_STOP_SURVEY: {
                Log.d("BluetoothService", "测量结束0x03");
                // The upload is issued first, before the delayed command and the listener
                // callback.
                uploadBloodResult();
                Log.d("BluetoothService", "测量结束");

                Handler mainHandler = new Handler(Looper.getMainLooper());

                byte[] data = {0x02, 0x40, (byte) 0xdc, 0x01, (byte) 0xa2, 0x3f};
                // Runs 30 seconds later on the main thread and reads mBluetoothLeBloodService at
                // that moment, so nothing is written if it was unbound in the meantime; the 100 ms
                // sleep blocks the main thread.
                mainHandler.postDelayed(() -> {
                    if (mBluetoothLeBloodService != null) {
                        mBluetoothLeBloodService.writeData(data);
                        SystemClock.sleep(100);
                        mBluetoothLeBloodService.writeData(data);
                    }
                }, 30000);

                if (mSurveyChangedListener != null)
                    mSurveyChangedListener.onSurveyEnd((String) msg.obj);
                // From here on, data broadcasts are ignored until the next startSurvey.
                IsSurveyStart = false;
            }
        }
    }

    /**
     * 搜索设备线程
     */
    private Thread searchDevicesThread() {
        Thread thread = new Thread(() -> {
            // Runs on a worker thread, so the listener call below is made from that thread as
            // well.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.w(TAG, "Bluetooth adapter is null...");
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Discovery below starts without waiting for the user's answer to this request.
                startActivity(enableBtIntent);
            }
            Log.d("BluetoothService", "正在搜索血压计...");

            // mBluetoothChangedListener must be set before startSearchDevices, because it is
            // called here without a null check.
            mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "正在搜索血压计...\n");
            mBluetoothAdapter.startDiscovery();

        });

        return thread;
    }

    /**
     * 广播接收器
     * 负责监听设备搜索
     */
    private final BroadcastReceiver mBluetoothSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws on a broadcast that has no action.
            String action = Objects.requireNonNull(intent.getAction());
            switch (action) {
                case BluetoothDevice.ACTION_FOUND: {
                    // 从Intent中获取搜索到的设备信息
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices without a name are ignored; the match is against the trimmed name,
                    // which must equal "BPM-188" exactly.
                    if (device != null && device.getName() != null) {
                        String deviceName = device.getName().trim();
                        String deviceAddress = device.getAddress();
                        Log.d("BluetoothService", "ACTION_FOUND 发现设备->" + deviceName + " Address->" + deviceAddress);
                        if (deviceAddress != null) {
                            Log.d("BluetoothService", "-------------找到设备1----------address=" + deviceAddress);
                            if (deviceName.equals("BPM-188")) {
                                Log.d("BluetoothService", "-------------找到设备2----------address=" + deviceAddress);
                                mDeviceName = deviceName;
                                mDeviceAddress = deviceAddress;
                                DeviceAddress = "devid_" + mDeviceAddress;
                                Log.d("BluetoothService", "已搜索到设备" + mDeviceName + "，正尝试连接...");
                                mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "已搜索到设备" + mDeviceName + "，正尝试连接...\n");
                                // Connection work moves to a new thread because onReceive runs on
                                // the main thread.
                                mBluetoothAdapter.cancelDiscovery();
                                connectDeviceThread();
                            }
                        }
                    }
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                    Log.d("BluetoothService", "未搜索到测量设备");
                    hintStringBuffer.append("未搜索到测量设备\n");
                    Log.i(TAG, "ACTION_DISCOVERY_FINISHED: mDeviceName " + mDeviceName);
                    // Discovery restarts after every round until a device matches. cancelDiscovery
                    // above also ends in this broadcast, but mDeviceName is set by then, so
                    // scanning stops.
                    if (Objects.equals(mDeviceName, "")) {
                        mBluetoothAdapter.startDiscovery();
                    }
                }
                default:
                    break;
            }
        }
    };

    private final BroadcastReceiver mBluetoothDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.medlinkfamily.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("BluetoothService", "ACTION_GATT_CONNECTED");
                // Reports CONN_CONNECT_OK at GATT connection, yet mConnStatus only becomes
                // CONN_CONNECT_OK when services are discovered.
                mBluetoothChangedListener.onBluetoothStatusChanged(CONN_CONNECT_OK);
            } else if ("cn.medlinkfamily.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d("BluetoothService", "ACTION_GATT_DISCONNECTED");
                mBluetoothChangedListener.onBluetoothStatusChanged(CONN_CONNECT_FAIL);
                mConnStatus = CONN_CONNECT_FAIL;
                // Called without a null check on the LE service.
                mBluetoothLeBloodService.disconnect();
            } else if ("cn.medlinkfamily.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d("BluetoothService", "ACTION_GATT_SERVICES_DISCOVERED");
                mConnStatus = CONN_CONNECT_OK;
                mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "蓝牙已连接,请贴好电极片\n请清洁皮肤，保持皮肤湿润");
            } else if ("cn.medlinkfamily.bluetooth.le.GATT_SERVICES_NO_DISCOVERED".equals(action)) {
                Log.d("BluetoothService", "ACTION_GATT_SERVICES_NO_DISCOVERED");
                mConnStatus = CONN_CONNECT_FAIL;
            } else if ("cn.medlinkfamily.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any data broadcast marks the link as connected, even when no survey is running.
                mConnStatus = CONN_CONNECT_OK;
                byte[] leBloodData = intent.getByteArrayExtra("cn.medlinkfamily.bluetooth.le.EXTRA_DATA");
                if (!IsSurveyStart) return;
                if (leBloodData != null) {
                    StringBuilder sb = new StringBuilder("接收到蓝牙数据：");
                    for (byte b : leBloodData)
                        sb.append(String.format("%02x ", b & 0xFF));
                    Log.d("BluetoothService", sb.toString());
                    DebugLogFile.writeline(sb.toString());
                    receiveData(leBloodData);
                }
            } else if ("cn.medlinkfamily.bluetooth.le.WRITE_SUCCESSFUL".equals(action)) {
                Log.d(TAG, "发送命令成功：ACTION_WRITE_SUCCESSFUL");
            }
        }
    };

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.medlinkfamily.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("cn.medlinkfamily.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("cn.medlinkfamily.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("cn.medlinkfamily.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("cn.medlinkfamily.bluetooth.le.WRITE_SUCCESSFUL");
        intentFilter.addAction("cn.medlinkfamily.bluetooth.le.GATT_SERVICES_NO_DISCOVERED");
        return intentFilter;
    }

    /**
     * 定义Service生命周期的监听器，用以管理Service的生命周期管理
     */
    private final ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the binder to be BluetoothLeBloodService.LocalBinder.
            mBluetoothLeBloodService = ((BluetoothLeBloodService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnect is only requested while the link is connected or connecting.
            if ((mConnStatus == CONN_CONNECT_OK || mConnStatus == CONN_CONNECT_ING) && null != mBluetoothLeBloodService) {
                mBluetoothLeBloodService.disconnect();
            }
            mBluetoothLeBloodService = null;
        }
    };

    /**
     * 连接到设备线程
     */
    private void connectDeviceThread() {
        // If the LE service is not bound yet, the thread ends without changing mConnStatus or
        // notifying anyone.
        Thread t = new Thread(() -> {
            if (mBluetoothLeBloodService != null) {
                if (!mBluetoothLeBloodService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    return;
                }
                mConnStatus = CONN_CONNECT_ING;
                mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "设备正在连接中...\n");
                // A false result is reported as failure here; success arrives later through the
                // connected and services-discovered broadcasts to mBluetoothDataReceiver.
                boolean result = mBluetoothLeBloodService.connect(mDeviceAddress);
                Log.d("BluetoothService", "connectDeviceThread设备正在连接...");
                if (!result) {
                    mConnStatus = CONN_CONNECT_FAIL;
                    mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "设备连接失败！\n");
                }
            }
        });
        t.start();
    }

    // 上传血压数据
    private void uploadBloodResult() {
        // A test of m_highVal <= 0 covers both the -1 reset and a zero reading.
        if (m_highVal <= 0) return;

        JSONObject jsonParam = new JSONObject();
        try {
            // The start time is sent in whole seconds: 12345678 ms becomes "12345".
            jsonParam.put("begintick", String.valueOf(m_beginTick / 1000));
            jsonParam.put("highval", String.valueOf(m_highVal));
            jsonParam.put("lowhval", String.valueOf(m_lowVal));
            jsonParam.put("rateval", String.valueOf(m_rateVal));
        } catch (JSONException e) {
            // A JSONException is only printed; the request is still sent with whatever keys were
            // put.
            e.printStackTrace();
        }
        final String url = "index.php?m=app&c=blood&a=s_add_bydev&p=json";

        // The response's status is only read, and an error is ignored, so a failed upload is not
        // retried.
        RequestUtil.requestNoProgress(this, url, jsonParam, new RequestUtil.IRequestListener() {
            @Override
            public void success(JSONObject res) {
                try {
                    res.getInt("status");
                    Log.e("doUploadFile", res.toString());
                } catch (Exception e) {
                }
            }

            @Override
            public void error(String err) {
            }
        });
    }

    // 收到测量的数据
    private void receiveData(byte[] leBloodData) {

        // New bytes are appended after the tail left by the previous call.
        mBuffer.put(leBloodData);
        int pos = mBuffer.position();
        byte[] array = mBuffer.array();
        // beginOffset marks the end of the last complete packet; bytes before it are done.
        int offset = 0, beginOffset = 0;
        while (offset < pos) {
            int len = pos - offset;
            // A packet is the header bytes plus a length byte plus dataLen + 1 more, so fewer than
            // 5 bytes can never hold one.
            if (len < 5) break;
            int head0 = (array[offset + 0] & 0xFF);
            int head1 = (array[offset + 1] & 0xFF);

            int head2 = (array[offset + 2] & 0xFF);
            int dataLen = (array[offset + 3] & 0xFF);
            // Not at a header: skip one byte and try again, so junk before a packet is stepped
            // over.
            if (head0 != 2 || head1 != 64 || head2 != 221) {
                offset += 1;
                continue;
            }
            int pkg_len = dataLen + 5;
            // For example, dataLen 6 gives an 11-byte packet; with only 8 bytes present the loop
            // stops and those bytes wait for more data.
            if (len < pkg_len) break;
            parsePackage(array, offset, pkg_len);
            offset += pkg_len;
            beginOffset = offset;
        }

        // The tail counts from the last complete packet, so skipped junk bytes after it are kept
        // too.
        int len = pos - beginOffset;
        // More than 17 leftover bytes are dropped; otherwise the tail moves to index 0. For
        // example, pos 20 and beginOffset 11 leave 9 bytes at positions 0 to 8.
        if (len > 17) {
            Log.e(TAG, String.format("!!!!!!!!parseHeartData,clear,len=%d", len));
            ((Buffer) mBuffer).clear();
        } else {
            ((Buffer) mBuffer).clear();
            mBuffer.put(array, beginOffset, len);
        }
    }

    /**
     * The byte at offset+3 is both receiveData's length byte and the command type here, so the
     * type fixes the packet size: type 2 is 7 bytes, type 3 is 8, and type 12 is 17, the largest
     * tail receiveData keeps.
     */
    public void parsePackage(byte[] buffer, int offset, int len) {
        //02 40 DD XX YYYY
        byte flag1 = buffer[offset + 0];
        byte flag2 = buffer[offset + 1];
        byte block = buffer[offset + 2];
        int cmd_type = (buffer[offset + 3] & 0xFF);

        Message msg = new Message();
        msg.what = COMMAND_SURVEY_ING;
        msg.arg1 = 0;
        msg.arg2 = 2;
        if (cmd_type == 1) {
            msg.what = COMMAND_SURVEY_ING;
            msg.obj = "接收到语音开关状态数据";
        } else if (cmd_type == 2) {
            msg.what = COMMAND_SURVEY_ING;
            // Big-endian value in bytes 4 and 5: 0x00 0x96 gives 150.
            short pressure = getShort(buffer, offset + 4);
            msg.arg1 = 1;
            msg.arg2 = pressure;
            msg.obj = String.format("接收到压力值数据:%d", pressure);
        } else if (cmd_type == 3) {
            msg.what = COMMAND_SURVEY_ING;
            // The battery level is the single unsigned byte at offset+6.
            int battery = (buffer[offset + 6] & 0xFF);
            msg.arg1 = 2;
            msg.arg2 = battery;
            msg.obj = String.format("接收到血压计电量数据:%d", battery);
        } else if (cmd_type == 12) {
            msg.what = COMMAND_STOP_SURVEY;
            msg.obj = "接收到结果数据，测量结束";

            // A result packet has two layouts. If the byte at offset+5 is zero, systolic,
            // diastolic and rate are read as big-endian shorts at offsets 5, 7 and 11. Any other
            // value clears all three to -1, and uploadBloodResult then skips the upload.
            m_highVal = (buffer[offset + 5] & 0xFF);
            if (m_highVal == 0) {
                m_highVal = getShort(buffer, offset + 5);
                m_lowVal = getShort(buffer, offset + 7);
                m_rateVal = getShort(buffer, offset + 11);
            } else {
                byte state = buffer[offset + 12];
                m_highVal = -1;
                m_lowVal = -1;
                m_rateVal = -1;
            }
        }

        // Every packet reaches HandleMsg, including types not matched above.
        HandleMsg(msg);
    }

    public static final int FALL_OFF_STATUS_OK = 0x01;
    public static final int FALL_OFF_STATUS_NG = 0x00;

    /**
     * Big-endian signed 16-bit read: 0x01 0x2C gives 300. The cast drops the sign extension of the
     * high byte, so 0xFF 0xFF gives -1.
     */
    public static short getShort(byte[] b, int offset) {
        return (short) (((b[offset + 0] << 8) | b[offset + 1] & 0xff));
    }

    /* 与血压计通信的接口回调 */
    public interface BluetoothChangedListener {

        /**
         * Called both from the search and connect worker threads and from the main thread in the
         * receivers.
         */
        public void onConnectStatusChanged(int connectStatus, String hint);

        public void onReady();

        public void onStartFail();

        /**
         * Receives CONN_CONNECT_OK on GATT connection and CONN_CONNECT_FAIL on disconnection.
         */
        public void onBluetoothStatusChanged(int type);
    }

    public interface SurveyChangedListener {
        /**
         * type and value are parsePackage's arg1 and arg2; the call is made on the main thread.
         */
        public void onSurveying(String message, int type, int value);

        /**
         * message is null when the end came from stopSurvey rather than a result packet.
         */
        public void onSurveyEnd(String message);
    }
}
