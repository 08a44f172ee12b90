/*
 * Runs as a bound Android service that finds a heart-monitor device over Bluetooth, keeps the link
 * alive, turns its packets into timed sample records, and stores and uploads them. Clients use
 * HeartRateBinder to start the search, pick a measure type, and start or stop a survey.
 * searchDevicesThread and the two broadcast receivers move mConnStatus from searching to
 * connected, and connectDeviceThread retries after failures. SendDataThread polls that status,
 * sends device commands through mHandler and cuts the data into five-minute segments, while
 * mBluetoothDataReceiver passes each data packet to receiveData, which fills m_records under the
 * same lock. saveCurrentRecord writes a segment to the database, doUploadFileEx posts it when the
 * network is up, and onNetworkConnected re-sends the records the database reports as unsent.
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
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import cn.velnebex.core.utils.MD5Utils;
import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.base.CRC16;
import cn.torraria.jialian.medicalathomeheart.base.Utils;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRate;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.ble.BluetoothLeService;
import cn.torraria.jialian.medicalathomeheart.config.DebugLogFile;
import cn.torraria.jialian.medicalathomeheart.db.MedicalDBEx;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.receiver.NetworkStateChangeListener;
import cn.torraria.jialian.medicalathomeheart.view.heart.HeartRateView;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives network changes through NetworkStateChangeListener, so isNetOk tracks whether
 * uploads are attempted.
 */
public class BluetoothService extends Service implements NetworkStateChangeListener.NetworkChangeListener {
    private static final String TAG = "BluetoothService";
    /**
     * Latest temperature decoded by receiveData. It is static so other classes can read it, and
     * UploadFileThread sends this current value with whatever record it uploads.
     */
    public static float Temperature = 0;
    /**
     * History of decoded temperatures, cleared at each survey start; receiveData averages its last
     * five entries for display.
     */
    ArrayList<Float> Temperatures = new ArrayList<>();

    //连接成功
    private final static int CONNECT_SUCCESS = 1;
    //连接失败
    private final static int CONNECT_FAIL = 0;
    //连接超时
    private final static int CONNECT_TIMEOUT = 2;

    /**
     * Values of mConnStatus. SendDataThread reconnects on CONN_CONNECT_ING (after waiting) and on
     * CONN_CONNECT_FAIL, and measures only on CONN_CONNECT_OK, which the data receiver sets once
     * services are discovered or data arrives.
     */
    public static final int CONN_CONNECT_INIT = 0;
    //搜索设备中
    public static final int CONN_SEARCH_ING = 1;
    //搜索设备失败
    public static final int CONN_SEARCH_FAIL = 2;
    //连接设备中
    public static final int CONN_CONNECT_ING = 3;
    //连接设备失败
    public static final int CONN_CONNECT_FAIL = 4;
    //连接设备成功
    public static final int CONN_CONNECT_OK = 5;

    //开始测量
    public static final int COMMAND_START_SURVEY = 1;
    //测量中
    public static final int COMMAND_SURVEY_ING = 2;
    //停止测量
    public static final int COMMAND_STOP_SURVEY = 3;

    private File baseHeartFile;
    private MedicalDBEx m_db;
    private NetworkStateChangeListener networkStateChangeListener;
    /**
     * Set by the network callbacks. doUploadFileEx starts an upload only while it is true, and
     * onNetworkConnected later re-sends what m_db.queryUnUploadFiles returns.
     */
    private boolean isNetOk = false;

    /**
     * -1 until the client calls setSurveyType; SendDataThread does not start the measure clock
     * while it is negative.
     */
    private int mMeasureType = -1;
    private SurveyChangedListener mSurveyChangedListener = null;
    private BluetoothChangedListener mBluetoothChangedListener = null;
    private HeartRateView mHeartRateView = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private StringBuffer hintStringBuffer = null;

    private String mDeviceName = "";
    private String mDeviceAddress = "";
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Connection state written from the binder, the connect thread and both receivers, and read by
     * SendDataThread on each pass.
     */
    private int mConnStatus = CONN_CONNECT_INIT;
    /**
     * True while a SendDataThread loop runs. Clearing it (stopSurvey, the stop message or
     * onDestroy) ends the loop at its next check, and the data receiver ignores packets while it
     * is false.
     */
    private boolean IsSurveyStart = false;
    /**
     * Collects raw BLE notifications so that packets split across notifications can be joined;
     * receiveData appends to it, parses from index 0, then keeps only the unparsed tail.
     */
    private final ByteBuffer mBuffer = ByteBuffer.allocate(1024 * 60);
    /**
     * Wall-clock second taken when the first package of the current m_records segment arrived;
     * sample ticks are offset from it.
     */
    long m_beginTick = 0;
    /**
     * Time the device last sent contact flag 1 or 3; checkTouch compares it with now and resets it
     * to 0.
     */
    private long mUnTouch = 0;
    /**
     * Time of the last flag 2 or 3. It is cleared to 0 at the start of every heart packet, so it
     * only reflects the current packet.
     */
    private long mDelta = 0;
    private final IBinder mBinder = new HeartRateBinder();
    /**
     * Header byte that selects the frame layout of outgoing commands; 0xdf frames end in a CRC16
     * of the bytes before it.
     */
    private int m_dataFormat = 0xdf;
    /**
     * Time of the last BLE write, used by BLEWriteData to keep writes at least 300 ms apart.
     */
    private long m_lastSendData = 0;
    /**
     * Index of the last heart package placed in order; receiveData compares each incoming index
     * with it to append, fill a gap or overwrite resent data.
     */
    private int m_packageIndex = 0;
    /**
     * Time the last valid heart packet was parsed. SendDataThread resends the start command
     * whenever this is more than two seconds old, so setting it to 0 forces that resend.
     */
    private long m_lastRecvData = 0;
    /**
     * Running count of re-requests sent by cmd_requestPackage; it is only logged.
     */
    private int m_allpackage = 0;
    /**
     * Throttle for _keepAlive, so at most one keep-alive frame goes out per second.
     */
    private long m_lastKeepAlive = 0;
    /**
     * Samples of the current segment, 25 per heart package. receiveData fills it on the main
     * thread and SendDataThread saves and clears it, both holding this list's lock.
     */
    ArrayList<HeartRate> m_records = new ArrayList<HeartRate>();
    /**
     * Last five accepted power readings, with -1 marking an empty slot; AddPower shifts it and
     * averages the filled slots.
     */
    int[] m_power = new int[]{-1, -1, -1, -1, -1};
    /**
     * Mean of the accepted power readings, between 10 and 100 once AddPower has run;
     * SendDataThread sets it to 118 at each survey start.
     */
    public static int DevicePower = 0;
    /**
     * Offset byte from the device's 0xb5 or 0xb4 frames; -1 until received and again after a
     * disconnect. When positive, each temperature is lowered by (value - 50) * 0.1, e.g. 55 lowers
     * it by 0.5.
     */
    public static int DeltaTemperature = -1;
    /**
     * Batch id shared by every segment uploaded from this service instance: the fileid of the
     * first saved record, kept for the life of the service.
     */
    String m_batid = "";
    /**
     * Addresses collected by the LE scan, each once; the first entry becomes the connection target
     * when classic discovery reports a device.
     */
    ArrayList<String> m_targetDevice = new ArrayList<>();

    /**
     * Address of the connected device, copied from BluetoothLeService when the GATT link comes up.
     */
    public static String DeviceCode = "";
    /**
     * Connected address prefixed with devid_. It is stored as btAddress on saved records and sent
     * as devicecode on upload.
     */
    public static String DeviceAddress = "";

    /**
     * Survey loop. While the link is down it reconnects; once connected it sends keep-alives and
     * the start command, tracks the end time, saves and uploads a segment every five minutes, and
     * finally posts the stop message. startSurvey does not start a second one while IsSurveyStart
     * is set.
     */
    private class SendDataThread extends Thread {
        @Override
        public void run() {
            // Resets per-survey state before looping: the power window, the temperature history,
            // the samples, and m_lastRecvData = 0 so that the first connected pass sends the start
            // command.
            IsSurveyStart = true;
            HasStarted = false;
            for (int i = 0; i < m_power.length; i++)
                m_power[i] = -1;
            Temperatures.clear();
            DevicePower = 118;

            m_records.clear();
            m_lastRecvData = 0;
            // Counts one-second waits in CONN_CONNECT_ING; on the 16th consecutive wait, and on
            // each one after it, a new connection attempt starts. tickBegin, tickEnd and tickCheck
            // stay -1 until the first connected pass that has a measure type.
            int nConnectWait = 0;
            long tickBegin = -1;
            long tickEnd = -1;
            long tickCheck = -1;
            boolean bLightOff = false;
            while (IsSurveyStart) {
                if (mConnStatus == CONN_CONNECT_ING) {
                    if (++nConnectWait > 15)
                        connectDeviceThread();
                    SystemClock.sleep(1000);
                    continue;
                } else if (mConnStatus == CONN_CONNECT_FAIL) {
                    // A failed connection is retried every second until the status leaves
                    // CONN_CONNECT_FAIL.
                    connectDeviceThread();
                    SystemClock.sleep(1000);
                    continue;
                }
                nConnectWait = 0;
                if (mConnStatus == CONN_CONNECT_OK) {
                    // With no measure type yet, the link is kept alive and the client is prompted
                    // each second without starting the clock; mBluetoothChangedListener must
                    // already be bound here.
                    if (mMeasureType < 0) {
                        _keepAlive();
                        Log.i(TAG, "还没有选择测量方式");
                        mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "连接成功，请选择测量方式");
                        SystemClock.sleep(1000);
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    _keepAlive();
                    // The measure clock starts on the first connected pass that has a type, not
                    // when the thread starts. Any type other than 0 or 1 leaves tickEnd at -1, so
                    // the first pass with fresh data ends the survey.
                    if (tickBegin < 0) {
                        tickBegin = System.currentTimeMillis();

                        //长程测量8小时
                        if (mMeasureType == 1)
                            tickEnd = tickBegin + 8 * 60 * 60 * 1000;
                        //测量1分钟
                        else if (mMeasureType == 0)
                            tickEnd = tickBegin + 60 * 1000;
                        // The view's time axis restarts at tickBegin, in seconds.
                        if (mHeartRateView != null) {
                            Log.i(TAG, "Save beginTick datetime:" + tickBegin);
                            mHeartRateView.setBeginTick(tickBegin / 1000);
                            mHeartRateView.start(0);
                        }
                        tickCheck = tickBegin;
                    }
                    // Only for type 1, a single light-off command is sent once five minutes have
                    // passed since tickBegin.
                    if (mMeasureType == 1 && now - tickBegin > 5 * 60 * 1000 && !bLightOff) {
                        Log.i(TAG, "长程测量，5分钟后关灯");
                        requestLight(false);
                        bLightOff = true;
                    }
                    // No heart packet for over two seconds, or none yet: ask mHandler to send the
                    // start command. Setting m_lastRecvData to now spaces these requests two
                    // seconds apart until real packets refresh it.
                    if (now - m_lastRecvData > 2 * 1000) {
                        Message msg = new Message();
                        msg.what = COMMAND_START_SURVEY;
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                        m_lastRecvData = now;
                        Log.i(TAG, "发送开始测量命令");
                        SystemClock.sleep(100);
                    } else {
                        // Data is flowing and the end time has passed: post the stop message,
                        // which saves, uploads and disconnects, then leave the loop.
                        if (now > tickEnd) {
                            Message msg = new Message();
                            msg.what = COMMAND_STOP_SURVEY;
                            msg.arg1 = 1;
                            mHandler.sendMessage(msg);
                            Log.i(TAG, "测量结束时间到");
                            SystemClock.sleep(100);
                            break;
                        } else {
                            // The segment is cut every five minutes: with tickCheck at 0 and now
                            // at 300,001 ms, delta exceeds 300,000, so the segment is saved and
                            // tickCheck moves to now.
                            long delta = now - tickCheck;
                            if (delta > 1000 * 60 * 5) {
                                Log.i(TAG, "已测量5分钟数据");
                                //与收数据的主线程共用记录列表，保存和清空时加锁
                                synchronized (m_records) {
                                    // saveCurrentRecord returns null for short segments, which are
                                    // then cleared without being stored. A begintick of 0 is
                                    // replaced using tickCheck and delta, both converted to
                                    // seconds.
                                    HeartRecord heartRecord = saveCurrentRecord();
                                    if (heartRecord != null) {
                                        if (heartRecord.begintick == 0) {
                                            heartRecord.begintick = tickCheck / 1000;
                                            heartRecord.endtick = heartRecord.begintick + delta / 1000;
                                        }
                                        if (m_batid.isEmpty())
                                            m_batid = heartRecord.fileid;
                                        heartRecord.batid = m_batid;
                                        doUploadFileEx(heartRecord);
                                    }
                                    // Clearing under the lock makes receiveData start a new
                                    // segment, with a new m_beginTick, on its next package.
                                    m_records.clear();
                                    if (mHeartRateView != null) {
                                        mHeartRateView.pause();
                                        mHeartRateView.GetData().clear();
                                        mHeartRateView.setBeginTick(now / 1000);
                                        mHeartRateView.start(0);
                                    }
                                }
                                tickCheck = now;
                            } else {
                                // Otherwise the remaining seconds are reported once a second, e.g.
                                // tickEnd - now = 42,500 ms reports 42.
                                Message msg = new Message();
                                msg.what = COMMAND_SURVEY_ING;
                                msg.arg1 = (int) ((tickEnd - now) / 1000);
                                mHandler.sendMessage(msg);
                                SystemClock.sleep(1000);
                                continue;
                            }
                        }
                    }
                    continue;
                }
            }
            IsSurveyStart = false;
        }
    }

    /**
     * Called on each connectivity change. When the network is available, the unsent records are
     * read from m_db on the calling thread, and a background thread starts one UploadFileThread
     * per record.
     */
    @Override
    public void onNetworkConnected(String networkType, boolean networkAvailable) {
        Log.i(TAG, "onNetworkConnected networkType=" + networkType + " networkAvailable=" + networkAvailable);
        isNetOk = networkAvailable;
        if (networkAvailable) {
            ArrayList<HeartRecord> records = m_db.queryUnUploadFiles();
            new Thread(() -> {
                for (HeartRecord heartRecord : records) {
                    doUploadFileEx(heartRecord);
                }
            }).start();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        Log.i(TAG, "onNetworkDisconnected");
        isNetOk = false;
    }

    /**
     * Client handle returned by onBind; its methods set service fields or start threads and return
     * without waiting for the device.
     */
    public class HeartRateBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }

        /**
         * Drops any current link and clears the chosen device before scanning, so the next device
         * found becomes the target.
         */
        public void startSearchDevices() {
            if (mBluetoothLeService != null)
                mBluetoothLeService.disconnect();

            mDeviceAddress = mDeviceName = "";
            mConnStatus = CONN_SEARCH_ING;
            startSearchDevicesThread();
        }

        public String getDeviceAddress() {
            return BluetoothService.this.mDeviceAddress;
        }

        /**
         * Ignored while a survey loop is running; otherwise starts a new SendDataThread.
         */
        public void startSurvey() {
            if (IsSurveyStart)
                return;
            new SendDataThread().start();
        }

        public void setSurveyType(int type) {
            mMeasureType = type;
        }

        /**
         * Clears the flag at once and posts the stop message, which on the main thread saves and
         * uploads the segment, then stops and disconnects the device.
         */
        public void stopSurvey() {
            IsSurveyStart = false;
            Message msg = new Message();
            msg.what = COMMAND_STOP_SURVEY;
            msg.arg1 = 1;
            mHandler.sendMessage(msg);
        }

        public void bindBluetoothChangedListener(BluetoothChangedListener l) {
            BluetoothService.this.setBluetoothChangedListener(l);
        }

        /**
         * Clears the view and restarts its time axis at the current second; the view passed in
         * must not be null.
         */
        public void bindHeartRateView(HeartRateView heartRateView) {
            mHeartRateView = heartRateView;
            mHeartRateView.GetData().clear();
            mHeartRateView.setBeginTick(System.currentTimeMillis() / 1000);
            mHeartRateView.start(0);
        }

        public void bindSurveyChangedListener(SurveyChangedListener l) {
            mSurveyChangedListener = l;
        }
    }

    private void startSearchDevicesThread() {
        mDeviceName = mDeviceAddress = "";
        Log.i(TAG, "开始搜索蓝牙设备...");
        searchDevicesThread().start();
    }

    private void setBluetoothChangedListener(BluetoothChangedListener bluetoothChangedListener) {
        mBluetoothChangedListener = bluetoothChangedListener;
    }

    /**
     * 获取保存的文件名
     */
    private String getFileName() {
        // Formats the current local time, to the second, as the title of a saved record.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd-HH:mm:ss", Locale.CHINESE);
        return format.format(new Date());
    }

    /**
     * Callbacks from the service to its client. They are called both from the main thread and from
     * worker threads, and several call sites assume a listener has been bound.
     */
    public interface BluetoothChangedListener {
        void onReady();

        void onBluetoothStatusChanged(int bluetoothStatus);

        void onConnectStatusChanged(int connectStatus, String message);

        void onStartFail();
    }

    /**
     * Survey progress callbacks; onFallOffStatusChanged receives a status from 0 to 3, as computed
     * in checkTouch.
     */
    public interface SurveyChangedListener {
        void onSurveying(int second);

        void onSurveyEnd(String fileid);

        void onFallOffStatusChanged(int status);
    }

    /**
     * m_index counts heart packages that reach placement; m_requestIndex holds the last
     * re-requested index and goes back to -1 when resent data arrives.
     */
    static int m_index = 0;
    static int m_requestIndex = -1;
    static byte[] m_requestData = new byte[25];

    /**
     * Writes one frame to the LE service, blocking the caller until 300 ms have passed since the
     * previous write: with the last write at 1,000 ms and now at 1,150 ms, it sleeps in 10 ms
     * steps until about 1,300 ms. The main-thread handler also calls through here.
     */
    private void BLEWriteData(byte[] data) {
        if (mBluetoothLeService == null)
            return;
        long cur = System.currentTimeMillis();
        while (cur - m_lastSendData < 300) {
            SystemClock.sleep(10);
            cur = System.currentTimeMillis();
        }
        m_lastSendData = cur;
        mBluetoothLeService.writeData(data);
    }

    private void _getDeviceCodeEx() {
        if (!Objects.equals(DeviceCode, "")) return;
        if (mBluetoothLeService != null) {
            if (m_dataFormat == 0xdf) {
                byte[] data = new byte[]{(byte) 0xdf, (byte) 0xb5, (byte) 0xff, 0, 0};
                int crc16 = CRC16.Encode(data, 0, 3);
                data[3] = (byte) ((crc16 & 0xff00) >> 8);
                data[4] = (byte) (crc16 & 0x00ff);
                BLEWriteData(data);
            } else {
                BLEWriteData(new byte[]{});
            }
            SystemClock.sleep(500);
        }
    }

    /**
     * Builds the start frame: header, command byte, then the CRC16 of the first two bytes split
     * high byte first, so a CRC of 0x1234 yields 0x12 then 0x34. The other command builders use
     * the same layout.
     */
    private void cmd_startSurvey() {
        if (mBluetoothLeService != null) {
            if (m_dataFormat == 0xdf) {
                byte[] data = new byte[]{(byte) 0xdf, (byte) 0xa2, 0, 0};
                int crc16 = CRC16.Encode(data, 0, 2);
                data[2] = (byte) ((crc16 & 0xff00) >> 8);
                data[3] = (byte) (crc16 & 0x00ff);
                BLEWriteData(data);
                Log.i(TAG, "");
            } else if (m_dataFormat == 0xde) {
                BLEWriteData(new byte[]{});
                Log.i(TAG, "");
            } else {
                BLEWriteData(new byte[]{});
                Log.i(TAG, "");
            }
        }
    }

    /**
     * Same frame layout with the stop command byte; mHandler calls it before disconnecting.
     */
    public void cmd_stopSurvey() {
        if (mBluetoothLeService != null) {
            if (m_dataFormat == 0xdf) {
                byte[] data = new byte[]{(byte) 0xdf, (byte) 0xa3, 0, 0};
                int crc16 = CRC16.Encode(data, 0, 2);
                data[2] = (byte) ((crc16 & 0xff00) >> 8);
                data[3] = (byte) (crc16 & 0x00ff);
                BLEWriteData(data);
            } else {
                BLEWriteData(new byte[]{});
            }
            Log.i(TAG, "发送停止测量命令到设备");
        }
    }

    /**
     * Light-control frame. Unlike the other builders, both branches use the 0xdf header and CRC
     * whatever m_dataFormat holds.
     */
    private void requestLight(boolean bTurnOn) {
        if (mBluetoothLeService != null) {
            if (bTurnOn) {
                byte[] data = new byte[]{(byte) 0xdf, (byte) 0xa7, 0, 0};
                int crc16 = CRC16.Encode(data, 0, 2);
                data[2] = (byte) ((crc16 & 0xff00) >> 8);
                data[3] = (byte) (crc16 & 0x00ff);
                BLEWriteData(data);
                DebugLogFile.writeline("发送开灯命令");
            } else {
                byte[] data = new byte[]{(byte) 0xdf, (byte) 0xa6, 0, 0};
                int crc16 = CRC16.Encode(data, 0, 2);
                data[2] = (byte) ((crc16 & 0xff00) >> 8);
                data[3] = (byte) (crc16 & 0x00ff);
                BLEWriteData(data);
                DebugLogFile.writeline("发送关灯命令");
            }
        }
    }

    private void cmd_requestPowerOff() {
        if (mBluetoothLeService != null) {
            if (m_dataFormat == 0xdf) {
                byte[] data = new byte[]{(byte) 0xdf, (byte) 0xa4, 0, 0};
                int crc16 = CRC16.Encode(data, 0, 2);
                data[2] = (byte) ((crc16 & 0xff00) >> 8);
                data[3] = (byte) (crc16 & 0x00ff);
                BLEWriteData(data);
            } else {
                BLEWriteData(new byte[]{});
            }
            DebugLogFile.writeline("发送关机命令");
        }
    }

    /**
     * Asks the device to resend one package. Indices above 255 come from receiveData's wrap
     * handling and are folded back before the byte cast, e.g. 257 becomes 2; the 0xdf frame adds a
     * CRC over three bytes.
     */
    private void cmd_requestPackage(int packageIndex) {
        if (mBluetoothLeService != null) {
            if (packageIndex > 255)
                packageIndex -= 255;
            if (m_dataFormat == 0xdf) {
                byte[] data = new byte[]{(byte) 0xdf, (byte) 0xa8, (byte) packageIndex, 0, 0};
                int crc16 = CRC16.Encode(data, 0, 3);
                data[3] = (byte) ((crc16 & 0xff00) >> 8);
                data[4] = (byte) (crc16 & 0x00ff);
                BLEWriteData(data);
            } else {
                BLEWriteData(new byte[]{(byte) 0xde, (byte) 0xa8, (byte) packageIndex});
            }
            m_allpackage++;
            Log.i(TAG, String.format("", packageIndex, m_allpackage));
            m_requestIndex = packageIndex;
        }
    }

    /**
     * Sends a keep-alive frame at most once a second, however often SendDataThread calls it.
     */
    private void _keepAlive() {
        long cur = System.currentTimeMillis();
        if (cur - m_lastKeepAlive < 1000) return;
        m_lastKeepAlive = cur;
        if (mBluetoothLeService != null) {
            if (m_dataFormat == 0xdf) {
                byte[] data = new byte[]{(byte) 0xdf, (byte) 0xb6, 0, 0};
                int crc16 = CRC16.Encode(data, 0, 2);
                data[2] = (byte) ((crc16 & 0xff00) >> 8);
                data[3] = (byte) (crc16 & 0x00ff);
                BLEWriteData(data);
            } else {
                BLEWriteData(new byte[]{});
            }
        }
    }

    private String getFileMd5(String fileId) {
        String dirPath = "/data/data/cn.torraria.jialian.medicalathomeheart/files";
        String filePath = String.format("%s/heart/%s.txt", dirPath, fileId);
        return MD5Utils.getFileMD5(new File(filePath));
    }

    /**
     * Uploads one record. The record's metadata and its sample file, read from the app's heart
     * directory by fileid and Base64-encoded, go to the server in one JSON request, and the reply
     * sets the record object's sid and sync fields.
     */
    private class UploadFileThread extends Thread {
        private final HeartRecord m_heartRecord;
        private final String filePath;

        public UploadFileThread(HeartRecord heartRecord) {
            m_heartRecord = heartRecord;
            String dirPath = "/data/data/cn.torraria.jialian.medicalathomeheart/files";
            filePath = String.format("%s/heart/%s.txt", dirPath, m_heartRecord.fileid);
        }

        @Override
        public void run() {
            // A JSONException leaves the remaining fields out, but the request is still sent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("fileid", m_heartRecord.fileid);
                jsonObject.put("batid", m_heartRecord.batid);
                jsonObject.put("title", m_heartRecord.title);
                // This is the service-wide latest reading at upload time, not a value stored with
                // the record.
                jsonObject.put("temperature", Temperature);
                jsonObject.put("devicecode", m_heartRecord.btAddress);
                jsonObject.put("begintick", String.valueOf(m_heartRecord.begintick));
                jsonObject.put("endtick", String.valueOf(m_heartRecord.endtick));
                jsonObject.put("comment", String.valueOf(m_heartRecord.comment));
                jsonObject.put("filedata", Utils.Base64Encode(filePath));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // RequestUtil makes the request and calls success or error; status 1 in the reply
            // marks the record as synced.
            RequestUtil.requestNoProgress(BluetoothService.this, "index.php?m=file&c=index&a=s_add&p=json", jsonObject, new RequestUtil.IRequestListener() {
                @Override
                public void success(JSONObject jsonObject) {
                    try {
                        int status = jsonObject.getInt("status");
                        Log.i(TAG, jsonObject.toString());
                        if (status == 1) {
                            Log.i(TAG, "上传文件成功,Path=" + filePath);
                            m_heartRecord.sid = jsonObject.getInt("");
                            m_heartRecord.sync = 1;
                        }
                    } catch (Exception e) {
                        // Any exception while reading the reply sets the record back to unsynced.
                        m_heartRecord.sync = 0;
                    }
                }

                @Override
                public void error(String msg) {
                    m_heartRecord.sync = 0;
                    DebugLogFile.writeline("" + msg + ", BluetoothService_fileid:" + m_heartRecord.fileid, true);
                }
            });
        }
    }

    /**
     * Returns an unstarted thread that runs an LE scan, feeding m_targetDevice, and classic
     * discovery, feeding mBluetoothSearchReceiver. If location is off or Bluetooth is disabled, it
     * opens the matching system screen as a new task but still starts discovery;
     * mBluetoothChangedListener must be bound.
     */
    private Thread searchDevicesThread() {
        return new Thread(() -> {
            m_targetDevice.clear();
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.i(TAG, "Bluetooth adapter is null...");
                return;
            }
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            //定位功能是否开启
            if (!isGpsEnable()) {
                Intent enableIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(enableIntent);
            }

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(enableBtIntent);
            }
            Log.i(TAG, "正在搜索设备...");
            mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "正在搜索设备...\n");
            mBluetoothAdapter.startDiscovery();
        });
    }

    /*******************
     * 定位是否开启
     ******************/
    private boolean isGpsEnable() {
        // Reads the secure location mode, treating a missing setting as off; any mode other than
        // off counts as enabled.
        boolean enable = false;
        int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
            enable = true;
        }
        return enable;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Creates the network listener with this service as both context and callback, binds the LE
     * service and registers both receivers. mBluetoothLeService stays null until
     * onServiceConnected runs, and until then every command sender skips its write.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        hintStringBuffer = new StringBuffer();
        baseHeartFile = new File("/data/data/cn.torraria.jialian.medicalathomeheart/files/heart/");
        networkStateChangeListener = new NetworkStateChangeListener(this, this);

        m_db = BaseApplication.DBRecords();

        //绑定连接设备服务
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the LE service if it is not running; mBluetoothServiceConnection
        // stores the instance.
        bindService(gattServiceIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);

        //注册搜索的广播
        IntentFilter searchFilter = new IntentFilter();
        searchFilter.addAction(BluetoothDevice.ACTION_FOUND);
        searchFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mBluetoothSearchReceiver, searchFilter);

        IntentFilter dataFilter = new IntentFilter();
        //连接设备成功
        dataFilter.addAction("com.jianlian.le.ACTION_GATT_CONNECTED");
        //断开连接
        dataFilter.addAction("com.jianlian.le.ACTION_GATT_DISCONNECTED");
        //发现了设备的服务
        dataFilter.addAction("com.jianlian.le.ACTION_GATT_SERVICES_DISCOVERED");
        //数据传送事件
        dataFilter.addAction("com.jianlian.le.ACTION_DATA_AVAILABLE");
        //蓝牙指令发送成功
        dataFilter.addAction("com.jianlian.le.WRITE_SUCCESSFUL");
        //未发现服务
        dataFilter.addAction("com.jianlian.le.GATT_SERVICES_NO_DISCOVERED");

        //注册服务的广播，其他应用发的数据广播收不到
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mBluetoothDataReceiver, dataFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mBluetoothDataReceiver, dataFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Holds the LE service instance. If that service goes away, any link that is up or connecting
     * is dropped before the reference is cleared, which turns every sender into a no-op.
     */
    private final ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mConnStatus == CONN_CONNECT_OK || mConnStatus == CONN_CONNECT_ING)
                if (mBluetoothLeService != null)
                    mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
        }
    };

    //搜索设备的回调函数
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = (bluetoothDevice, i, bytes) -> {
        // LE scan results: each address that passes the check below and is not yet listed is
        // appended, so the list holds each device once, in the order found.
        StringBuilder sb = new StringBuilder();
        for (int i2 = 0; i2 < bytes.length; i2++)
            sb.append(String.format("", 0xff & bytes[i2]));
        int indexOf = sb.indexOf("");
        if (indexOf >= 0) {
            String address = bluetoothDevice.getAddress();
            if (!hasDevice(address)) {
                Log.i(TAG, "-------------LeScanCallback----------:" + sb);
                m_targetDevice.add(address);
            }
        }
    };

    //连接设备
    private void connectDeviceThread() {
        // Connects on a new thread: drops any old link, re-initializes the LE service and connects
        // to mDeviceAddress. The status becomes connecting here, or failed if connect() returns
        // false; success is reported later by the data receiver. Nothing happens while the LE
        // service is unbound.
        new Thread(() -> {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
                if (mBluetoothLeService.initialize()) {
                    DebugLogFile.writeline("设备正在连接中...");
                    mConnStatus = CONN_CONNECT_ING;
                    mBluetoothChangedListener.onConnectStatusChanged(CONN_CONNECT_ING, "设备正在连接中...\n");
                    boolean connect = mBluetoothLeService.connect(mDeviceAddress);
                    Log.i(TAG, "connectDeviceThread设备正在连接...");
                    if (!connect) {
                        mConnStatus = CONN_CONNECT_FAIL;
                        mBluetoothChangedListener.onConnectStatusChanged(CONN_CONNECT_FAIL, "");
                        Log.i(TAG, "");
                    }
                } else {
                    Log.i(TAG, "");
                }
            }
        }).start();
    }

    /**
     * Linear search of m_targetDevice by address, null-safe through Objects.equals.
     */
    private boolean hasDevice(String address) {
        for (int i = 0; i < m_targetDevice.size(); i++)
            if (Objects.equals(m_targetDevice.get(i), address)) return true;
        return false;
    }

    //搜索设备的广播接收器
    private final BroadcastReceiver mBluetoothSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Classic discovery results, ignored while connecting or connected; devices without a
            // name are skipped.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (mConnStatus == CONN_CONNECT_ING || mConnStatus == CONN_CONNECT_OK) return;
                String deviceName = "";
                String deviceAddress = "";
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null ||device.getName() == null) return;

                deviceName = device.getName().trim();

                deviceAddress = device.getAddress();
                // When the LE scan has collected addresses, its first entry replaces the found
                // device and the name is cleared, so the check below accepts it. With an empty
                // list, a device passes only when its trimmed name is blank.
                if (!m_targetDevice.isEmpty()) {
                    deviceAddress = m_targetDevice.get(0);
                    ToastUtil.show(getApplication(), deviceAddress);
                    deviceName = "";
                }
                if (deviceAddress == null || !deviceName.equals("") && !hasDevice(deviceAddress))
                    return;
                //找到对应硬件设备
                mDeviceName = deviceName;
                // Stores the target, stops both scans and starts connecting.
                mDeviceAddress = deviceAddress;
                DeviceAddress = "devid_" + mDeviceAddress;

                Log.i(TAG, "已搜索到设备" + mDeviceName + "");
                DebugLogFile.writeline("已搜索到设备,正尝试连接...");
                mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "已搜索到设备" + mDeviceName + "");
                mBluetoothAdapter.cancelDiscovery();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                connectDeviceThread();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "未搜索到测量设备");
                hintStringBuffer.append("未搜索到测量设备" + "\n");
                Log.i(TAG, "ACTION_DISCOVERY_FINISHED: mDeviceName "+mDeviceName);
                // Discovery is restarted whenever it ends while mDeviceName is still empty.
                if (Objects.equals(mDeviceName, "")) {
                    mBluetoothAdapter.startDiscovery();
                }
            }
        }
    };

    /**
     * Handler on the main thread's looper, where the service is created; it runs the start
     * command, progress reports and the stop sequence posted by SendDataThread and stopSurvey.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMAND_START_SURVEY:
                    /* 开始测量、停止测量、正在测量中 */
                    Log.i(TAG, "收到开始测量事件  COMMAND_START_SURVEY");
                    cmd_startSurvey();
                    break;
                case COMMAND_SURVEY_ING:
                    if (mSurveyChangedListener != null)
                        mSurveyChangedListener.onSurveying(msg.arg1);
                    break;
                case COMMAND_STOP_SURVEY:
                    Log.i(TAG, "收到停止测量事件  COMMAND_STOP_SURVEY");
                    IsSurveyStart = false;
                    // Saves the segment if it is long enough, tags it with the batch id and device
                    // address and uploads it. The listener then gets its fileid, or an empty id
                    // when nothing was saved, but only when a view is bound.
                    HeartRecord heartRecord = saveCurrentRecord();
                    if (heartRecord != null) {
                        if (m_batid.isEmpty())
                            m_batid = heartRecord.fileid;
                        heartRecord.batid = m_batid;
                        heartRecord.btAddress = DeviceAddress;
                        doUploadFileEx(heartRecord);
                    }
                    if (mHeartRateView != null) {
                        mHeartRateView.pause();
                        String fileId = "";
                        if (heartRecord != null)
                            fileId = heartRecord.fileid;
                        if (mSurveyChangedListener != null)
                            mSurveyChangedListener.onSurveyEnd(fileId);
                    }

                    // A connected device gets the stop command and 500 ms before the link is
                    // dropped; a connection still in progress is just dropped.
                    if (mBluetoothLeService != null) {
                        switch (mConnStatus) {
                            case CONN_CONNECT_OK:
                                Log.i(TAG, "发送停止命令0x03");
                                cmd_stopSurvey();

                                SystemClock.sleep(500);
                                mBluetoothLeService.disconnect();
                                break;
                            case CONN_CONNECT_ING:
                                mBluetoothLeService.disconnect();
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /*
     *  蓝牙连接状态变化及设备数据的广播接收器
     */
    private final BroadcastReceiver mBluetoothDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for the LE service's broadcasts; an intent without an action
            // throws here. Most cases update mConnStatus, which SendDataThread reads.
            switch (Objects.requireNonNull(intent.getAction())) {
                // Link is up, but mConnStatus stays unchanged until services are discovered.
                case "com.jianlian.le.ACTION_GATT_CONNECTED":
                    Log.i(TAG, "");
                    mBluetoothChangedListener.onBluetoothStatusChanged(CONN_CONNECT_OK);
                    DeviceCode = mBluetoothLeService.mBluetoothDeviceAddress;
                    break;
                // Marks failure, closes the GATT link and forgets the temperature offset; during a
                // survey a reconnect starts right away.
                case "com.jianlian.le.ACTION_GATT_DISCONNECTED":
                    Log.i(TAG, "ACTION_GATT_DISCONNECTED");
                    mBluetoothChangedListener.onBluetoothStatusChanged(CONN_CONNECT_FAIL);
                    mConnStatus = CONN_CONNECT_FAIL;
                    mBluetoothLeService.disconnect();
                    mBluetoothLeService.close();
                    Log.i(TAG, "蓝牙连接中断");
                    DeltaTemperature = -1;
                    if (IsSurveyStart)
                        connectDeviceThread();
                    break;
                // Services are ready: the status becomes connected, and m_lastRecvData = 0 makes
                // SendDataThread send the start command on its next pass.
                case "com.jianlian.le.ACTION_GATT_SERVICES_DISCOVERED":
                    Log.i(TAG, "");
                    mConnStatus = CONN_CONNECT_OK;
                    HasStarted = false;
                    m_lastRecvData = 0;
                    mBluetoothChangedListener.onConnectStatusChanged(mConnStatus, "");
                    DebugLogFile.writeline("");
                    DeviceCode = mBluetoothLeService.mBluetoothDeviceAddress;
                    mDeviceAddress = mBluetoothLeService.mBluetoothDeviceAddress;
                    break;
                // Any data also marks the link connected; packets are parsed only during a survey.
                case "com.jianlian.le.ACTION_DATA_AVAILABLE":
                    mConnStatus = CONN_CONNECT_OK;
                    final byte[] packet = intent.getByteArrayExtra("com.jianlian.le.EXTRA_DATA");
                    if (IsSurveyStart && (packet != null)) {
                        receiveData(packet);
                    }
                    break;
                // No services found: the status becomes failed, so SendDataThread retries the
                // connection.
                case "com.jianlian.le.GATT_SERVICES_NO_DISCOVERED":
                    Log.i(TAG, "");
                    mConnStatus = CONN_CONNECT_FAIL;
                    DebugLogFile.writeline("");
                    break;
            }
        }
    };

    /**
     * Stores the current samples as one record when there are more than 6,250 (250 packages of
     * 25), else returns null. The first sample's tick is set to m_beginTick, and the end adds 4 ms
     * per sample in seconds: 75,000 samples give 75,000 * 4 / 1000 = 300. SendDataThread calls it
     * under the m_records lock; mHandler calls it on the main thread, where receiveData also runs.
     */
    private HeartRecord saveCurrentRecord() {
        HeartRecord heartRecord = null;
        if (m_records.size() > 250 * 25) {
            HeartRate heartRate = m_records.get(0);
            heartRate.tick = m_beginTick;
            long begintick = heartRate.tick;
            long endtick = begintick + m_records.size() * 4 / 1000;
            heartRecord = new HeartRecord();
            heartRecord.sid = -1;
            heartRecord.btAddress = DeviceAddress;
            heartRecord.title = getFileName();
            heartRecord.begintick = begintick;
            heartRecord.endtick = endtick;
            heartRecord.updatetime = endtick;
            heartRecord.sync = 0;
            m_db.saveRecord(heartRecord, m_records);
        }
        return heartRecord;
    }

    /**
     * Starts an upload thread only while the network is up; otherwise it only logs.
     */
    private void doUploadFileEx(HeartRecord heartRecord) {
        if (isNetOk) {
            new UploadFileThread(heartRecord).start();
        } else {
            Log.i(TAG, "");
        }
    }

    /**
     * Reads two bytes as an unsigned big-endian 16-bit value, e.g. 0x12, 0x34 gives 0x1234, for
     * comparison with CRC16.Encode.
     */
    public static int getCRC(byte[] data, int index) {
        int high = data[index] & 0xff;
        int low = data[index + 1] & 0xff;
        return ((0 | (high << 8)) | low);
    }

    /**
     * Reads two bytes as a signed big-endian 16-bit value, because the high byte keeps its sign:
     * 0xff, 0x38 gives -200.
     */
    public static short getShort(byte[] data, int index) {
        int high = data[index + 0];
        int low = data[index + 1] & 0xff;
        return (short) (((0 | (high << 8)) | low));
    }

    /**
     * Set when a heart packet header is seen; cleared at survey start and on service discovery.
     */
    public static boolean HasStarted = false;

    /**
     * Appends a notification to mBuffer and walks it from the start, looking for a 0xde (222) or
     * 0xdf (223) header followed by a command byte. Each case either consumes a whole packet,
     * skips a byte on a bad or unknown frame, or stops to wait for more bytes, and j marks where
     * unparsed data begins. The m_records lock keeps SendDataThread from saving in the middle of
     * an update.
     */
    private void receiveData(byte[] packet) {
        synchronized (m_records) {
            mBuffer.put(packet);
            int position = mBuffer.position();
            byte[] buffer = mBuffer.array();
            int i = 0;
            int j = i;
            while (i < position) {
                int headProtocol1 = 222;
                int headProtocol2 = 223;
                int headByte = 0xff & buffer[i];
                if ((headByte != headProtocol1) && (headByte != headProtocol2)) {
                    i++;
                    continue;
                }
                if (m_dataFormat == -1)
                    m_dataFormat = headByte;
                // Bytes available from this header to the end of the received data; each case
                // compares this count with its own packet length before reading.
                int lenRecv = position - i;
                //长度不够，退出继续收包
                boolean bWait = false;
                int cmd = 0xff & buffer[i + 1];
                switch (cmd) {
                    // Heart packets: header, command, package index, power, contact flags, then
                    // samples, plus two CRC bytes for 0xdf. 0xde with 161 is 5 + 50 = 55 bytes,
                    // 0xdf with 161 is 57, and 0xdf with 193 is 5 + 26 + 2 = 33 bytes carrying a
                    // delta-coded block; 0xde with 193 is skipped.
                    case 161:
                    case 193: {
                        HasStarted = (true);
                        int powerIndex = i + 2;
                        int lenData = 50;
                        int lenPacket = 0;
                        if (headByte == headProtocol1 && cmd == 161) {
                            lenPacket = 55;
                        } else if (headByte == headProtocol2 && cmd == 161) {
                            lenPacket = 57;
                        } else if (headByte == headProtocol2 && cmd == 193) {
                            lenPacket = 33;
                            lenData = 26;
                        } else {
                            lenData = 0;
                        }
                        if (lenPacket == 0) {
                            j = i;
                            i++;
                            break;
                        }

                        // Incomplete packet: stop and keep it, starting at i, for the next
                        // notification.
                        if (lenRecv < lenPacket) {
                            bWait = true;
                            break;
                        }
                        // 0xde packets carry no CRC, so their 55 bytes are scanned for another
                        // header followed by 161. Each hit moves head by two, and parsing resumes
                        // at head + 1 with j kept at head, which drops this packet.
                        if (headByte == headProtocol1) {
                            //包内又出现包头时跳过当前包
                            int head = i;
                            boolean bNextHead = false;
                            for (int k = 1; k < 54; k++) {
                                int v0 = buffer[head + k] & 0xff;
                                int v1 = buffer[head + k + 1] & 0xff;
                                if ((v0 == headProtocol1 || v0 == headProtocol2) && v1 == 0xa1) {
                                    head += 2;
                                    bNextHead = true;
                                }
                            }
                            if (bNextHead) {
                                j = head;
                                i = head + 1;
                                break;
                            }
                        } else if (!CheckCRC(buffer, i, lenPacket - 2)) {
                            // A 0xdf packet must match the CRC over all but its last two bytes,
                            // e.g. bytes 0 to 54 of a 57-byte packet against bytes 55 and 56; on
                            // mismatch, one byte is skipped.
                            i++;
                            j = i;
                            break;
                        }

                        m_lastRecvData = System.currentTimeMillis();
                        int packageIndex = (buffer[powerIndex + 0]) & 0xff;
                        // The power byte is clamped to 83..109 and scaled to 10..100, e.g. 96
                        // gives (96 - 83) * 90 / 26 + 10 = 55; a zero byte leaves the window
                        // unchanged.
                        int recv_power = (buffer[powerIndex + 1]) & 0xff;
                        if (recv_power > 0) {
                            if (recv_power > 0x6d) recv_power = 0x6d;
                            if (recv_power < 0x53) recv_power = 0x53;
                            int power = (recv_power - 0x53) * 90 / 26 + 10;
                            AddPower(power);
                        }
                        // Contact flags: 1 stamps mUnTouch, 2 stamps mDelta, 3 stamps both;
                        // checkTouch turns them into a status.
                        int recv_delta = (buffer[powerIndex + 2]) & 0xff;
                        mDelta = 0;
                        if (recv_delta > 0) {
                            if (recv_delta == 1) {
                                mUnTouch = System.currentTimeMillis();
                            } else if (recv_delta == 2) {
                                mDelta = System.currentTimeMillis();
                            } else if (recv_delta == 3) {
                                mUnTouch = System.currentTimeMillis();
                                mDelta = System.currentTimeMillis();
                            }
                        }
                        boolean bTouch = checkTouch();

                        // First package of a segment: the segment's start second is taken now, and
                        // m_packageIndex is set one lower so that this package counts as the next
                        // in order.
                        if (m_records.isEmpty()) {
                            m_beginTick = System.currentTimeMillis() / 1000;
                            m_packageIndex = packageIndex - 1;
                        }
                        // The device index fits in one byte. If the last index is above 245 and
                        // the new one is below 10, 255 is added so it compares as later, e.g. 250
                        // then 3 becomes 258; the reverse case subtracts 255 so that a late resend
                        // from before the wrap compares as earlier.
                        if (m_packageIndex > 245 && packageIndex < 10) {
                            packageIndex += 255;
                        }
                        if (packageIndex > 245 && m_packageIndex < 10) {
                            packageIndex -= 255;
                        }
                        m_index++;
                        // Resent package: it overwrites the 25 slots it first held, counted back
                        // from the end. With 500 samples, m_packageIndex 20 and packageIndex 18,
                        // nRealIndex is 2 and nBegin is 500 - 25 - 50 = 425, so samples 425 to 449
                        // are replaced; an out-of-range slot is ignored.
                        if (packageIndex < m_packageIndex) {
                            Log.i(TAG, String.format("收到补传数据：packageIndex=%d,m_packageIndex=%d", packageIndex, m_packageIndex));
                            int nRealIndex = m_packageIndex - packageIndex;
                            int nBegin = m_records.size() - 25 - nRealIndex * 25;
                            if (nBegin >= 0 && nBegin + 25 <= m_records.size()) {
                                ArrayList<HeartRate> heartRates = parseHeartDataEx(buffer, powerIndex + 3, lenData, m_beginTick + nBegin * 4, bTouch);
                                for (int k = 0; k < 25 && k < heartRates.size(); k++) {
                                    HeartRate heartRate = heartRates.get(k);
                                    HeartRate recHeartRate = m_records.get(nBegin + k);
                                    recHeartRate.tick = (heartRate.tick);
                                    recHeartRate.rate = (heartRate.rate);
                                }
                                if (mHeartRateView != null) {
                                    if (mHeartRateView.GetData().isEmpty())
                                        mHeartRateView.addData(m_records);
                                    mHeartRateView.setData(heartRates, nBegin);
                                }
                            }
                            m_requestIndex = -1;
                        } else if (packageIndex == m_packageIndex + 1) {
                            // Next package in order: its samples are appended with ticks
                            // continuing from the segment start, and a wrapped index above 255 is
                            // folded back before it is stored.
                            ArrayList<HeartRate> heartRates = parseHeartDataEx(buffer, powerIndex + 3, lenData, m_beginTick + m_records.size() * 4, bTouch);
                            m_records.addAll(heartRates);
                            if (mHeartRateView != null) {
                                if (mHeartRateView.GetData().isEmpty())
                                    mHeartRateView.addData(m_records);
                                else
                                    mHeartRateView.addData(heartRates);
                            }
                            if (packageIndex > 255)
                                packageIndex -= 255;
                            m_packageIndex = packageIndex;
                        } else if (packageIndex > m_packageIndex + 1) {
                            // Gap: one filler block of 25 samples per missing package keeps
                            // positions aligned, e.g. 250 then 258 gives 7 missing and 175
                            // fillers. Only the last one or two missing indices are re-requested,
                            // and then this package is appended.
                            int missingCount = packageIndex - m_packageIndex - 1;
                            ArrayList<HeartRate> missingRates = emptyData(missingCount * 25, m_beginTick + m_records.size() * 4);
                            m_records.addAll(missingRates);
                            if (mHeartRateView != null) {
                                if (mHeartRateView.GetData().isEmpty())
                                    mHeartRateView.addData(m_records);
                                else
                                    mHeartRateView.addData(missingRates);
                            }
                            cmd_requestPackage(packageIndex - 1);
                            if (missingCount > 1) {
                                cmd_requestPackage(packageIndex - 2);
                            }

                            ArrayList<HeartRate> heartRates = parseHeartDataEx(buffer, powerIndex + 3, lenData, m_beginTick + m_records.size() * 4, bTouch);
                            m_records.addAll(heartRates);
                            if (mHeartRateView != null) {
                                if (mHeartRateView.GetData().isEmpty())
                                    mHeartRateView.addData(m_records);
                                else
                                    mHeartRateView.addData(heartRates);
                            }

                            if (packageIndex > 255)
                                packageIndex -= 255;
                            m_packageIndex = packageIndex;
                        }
                        i += lenPacket;
                        j = i;
                        break;
                    }
                    // 0xb5 frame: 10 bytes with 0xde or 12 with 0xdf. After the CRC check, the
                    // length byte at i + 2 must also be covered by the received bytes, and the
                    // byte at i + 9 becomes DeltaTemperature.
                    case 181: {
                        int lenProtocol = 0;
                        if (headByte == headProtocol1) {
                            lenProtocol = 10;
                        } else if (headByte == headProtocol2) {
                            lenProtocol = 12;
                        }
                        if (lenRecv < lenProtocol) {
                            bWait = true;
                            break;
                        }
                        if (headByte == headProtocol2 && !CheckCRC(buffer, i, lenProtocol - 2)) {
                            j = i;
                            i++;
                            break;
                        }

                        int packetLen = 0xff & buffer[i + 2];
                        if (lenRecv < packetLen) {
                            bWait = true;
                            break;
                        }

                        byte sessionId = buffer[i + 7];
                        byte deviceId = buffer[i + 8];
                        DeltaTemperature = 0xff & buffer[i + 9];

                        //长度为0时也至少跳过包头，否则死循环
                        i += Math.max(packetLen, 1);
                        if (headByte == headProtocol2) {
                            i += 2;
                        }
                        j = i;
                        break;
                    }
                    // 0xb2 temperature: a signed 16-bit raw value at i + 2 maps to 140.41 - raw /
                    // 7.428571, e.g. raw 700 gives about 46.18, which is then lowered by the
                    // DeltaTemperature offset when that is positive.
                    case 178: {
                        int lenProtocol = 0;
                        if (headByte == headProtocol1) {
                            lenProtocol = 4;
                        } else if (headByte == headProtocol2) {
                            lenProtocol = 6;
                        }
                        if (lenRecv < lenProtocol) {
                            bWait = true;
                            break;
                        }
                        if (headByte == headProtocol2 && !CheckCRC(buffer, i, lenProtocol - 2)) {
                            j = i;
                            i++;
                            break;
                        }
                        Temperature = 50;

                        int rawTemperature = getShort(buffer, i + 2);
                        Temperature = 140.41f - (rawTemperature / 7.428571f);
                        if (DeltaTemperature > 0) {
                            Temperature -= (DeltaTemperature - 50) * 0.1f;
                        }

                        Temperatures.add(Temperature);
                        float shownTemperature = Temperature;
                        // Once there are more than five readings, the view shows the mean of the
                        // last five; before that it shows the newest reading.
                        if (Temperatures.size() > 5) {
                            int index = Temperatures.size() - 5;
                            float sum = 0;
                            for (int k = index; k < Temperatures.size(); k++) {
                                sum += Temperatures.get(k);
                            }
                            shownTemperature = sum / 5;
                        }

                        if (mHeartRateView != null) {
                            mHeartRateView.setTemperature(shownTemperature);
                        }

                        i += lenProtocol;
                        j = i;
                        break;
                    }
                    // 0xb4 frame: three bytes, or five with CRC, whose third byte updates
                    // DeltaTemperature.
                    case 180: {
                        int lenProtocol = 0;
                        if (headByte == headProtocol1) {
                            lenProtocol = 3;
                        } else if (headByte == headProtocol2) {
                            lenProtocol = 5;
                        }
                        if (lenRecv < lenProtocol) {
                            bWait = true;
                            break;
                        }
                        if (headByte == headProtocol2 && !CheckCRC(buffer, i, lenProtocol - 2)) {
                            j = i;
                            i++;
                            break;
                        }

                        DeltaTemperature = 0xff & buffer[i + 2];

                        i += lenProtocol;
                        j = i;

                        break;
                    }
                    // 0xff frames are consumed whole without changing any state.
                    case 255: {
                        int lenProtocol = 0;
                        if (headByte == headProtocol1) {
                            lenProtocol = 6;
                        } else if (headByte == headProtocol2) {
                            lenProtocol = 8;
                        }
                        if (lenRecv < lenProtocol) {
                            bWait = true;
                            break;
                        }
                        if (headByte == headProtocol2) {
                            CheckCRC(buffer, i, lenProtocol - 2);
                        }
                        i += lenProtocol;
                        j = i;
                        break;
                    }
                    default:
                        //未知命令，跳过包头
                        j = i;
                        i++;
                        break;
                }
                // Waiting ends the walk with j at the incomplete packet, so that packet is kept.
                if (bWait) {
                    j = i;
                    break;
                }
            }

            // More than 57 leftover bytes, the largest packet size, cannot be one partial packet,
            // so everything is dropped. Otherwise the tail from j moves to the buffer's front,
            // e.g. position 70 and j 60 keep 10 bytes.
            if (position - j > 57) {
                Log.i(TAG, String.format("!!!!!!!!parseHeartData,clear,len=%d", position - j));
                mBuffer.clear();
            } else {
                // 继续收数据
                mBuffer.clear();
                mBuffer.put(buffer, j, position - j);
            }
        }
    }

    /**
     * Only 0xdf frames are checked and any other header passes. The CRC16 of length bytes from
     * index is compared with the big-endian pair right after them.
     */
    private boolean CheckCRC(byte[] data, int index, int length) {
        boolean ok = true;
        if ((data[index] & 0xff) == 223) {
            int end = index + length;
            if (CRC16.Encode(data, index, length) != getCRC(data, end))
                ok = false;
        }
        return ok;
    }

    /**
     * Smooths power over a five-slot window: a reading more than 10 away from the mean of the
     * filled slots is dropped; otherwise it is shifted in and DevicePower becomes the new integer
     * mean. With slots holding 60 and 62 (mean 61), 75 is rejected but 66 is taken, giving (60 +
     * 62 + 66) / 3 = 62.
     */
    private void AddPower(int power) {
        int count = 0;
        int total = 0;
        for (int i = 0; i < m_power.length; i++) {
            int v = m_power[i];
            if (v > 0) {
                total += v;
                count++;
            }
        }

        if (count > 0) {
            total /= count;
            if (Math.abs(power - total) > 10)
                return;
        }

        for (int i = 0; i < m_power.length - 1; i++) {
            m_power[i] = m_power[i + 1];
        }
        m_power[m_power.length - 1] = power;

        count = total = 0;
        for (int i = 0; i < m_power.length; i++) {
            int v = m_power[i];
            if (v > 0) {
                total += v;
                count++;
            }
        }
        if (count > 0) {
            total /= count;
            DevicePower = total;
        }
    }

    /**
     * Contact counts as lost when the last loss flag came less than 300 ms ago; mUnTouch is then
     * reset to 0, so the next packet without the flag counts as contact again. Contact also calls
     * onReady, which needs a bound listener. Status: contact gives 0, or 2 with mDelta set; no
     * contact gives 1, or 3 with mDelta set.
     */
    private boolean checkTouch() {
        long elapse = System.currentTimeMillis() - mUnTouch;
        boolean bTouch = elapse >= 300;
        if (!bTouch)
            mUnTouch = 0;
        else
            mBluetoothChangedListener.onReady();
        if (mSurveyChangedListener != null) {
            int status = 0;
            if (bTouch) {
                status = mDelta > 0 ? 2 : 0;
            } else {
                status = mDelta > 0 ? 3 : 1;
            }
            mSurveyChangedListener.onFallOffStatusChanged(status);
        }
        return bTouch;
    }

    private synchronized void parseHeartData(byte[] data, int index, int length, boolean bTouch) {
        long lNow = System.currentTimeMillis();

        int count = length / 2;
        long firstTick = lNow - m_beginTick - count * 4 * 1000;
        for (int i = 0; i < count; i++) {
            int sample = ((data[index + i * 2] & 0xff) << 8) | (data[index + i * 2 + 1] & 0xff);
            short recHeartRate = (short) (sample & 0x0000ffff);

            if (!bTouch) {
                recHeartRate = 0x01fb;
            }

            HeartRate heartRate = new HeartRate();
            heartRate.tick = (firstTick + i * 4 * 1000);
            heartRate.rate = (recHeartRate);
            m_records.add(heartRate);
            if (mHeartRateView != null) {
                mHeartRateView.addData(firstTick + i * 5 * 1000, recHeartRate);
            }
        }
    }

    /**
     * Filler samples for missing packages, all with the same fixed rate value and with ticks 4
     * apart from firstTick; the same value replaces samples taken without contact.
     */
    private ArrayList<HeartRate> emptyData(int count, long firstTick) {
        ArrayList<HeartRate> heartRates = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            HeartRate heartRate = new HeartRate();
            heartRate.tick = firstTick + i * 4;
            heartRate.rate = 0x01fb;
            heartRates.add(heartRate);
        }
        return heartRates;
    }

    /**
     * Decodes one package's samples, with ticks 4 apart from firstTick. A 50-byte block is 25
     * signed big-endian values, and a 26-byte block is one full value followed by 24 signed byte
     * deltas, so both give 25 samples; any other length yields an empty list.
     */
    private synchronized ArrayList<HeartRate> parseHeartDataEx(byte[] data, int index, int length, long firstTick, boolean bTouch) {
        ArrayList<HeartRate> heartRates = new ArrayList<>();
        if (length == 50) {
            int count = length / 2;
            for (int i = 0; i < count; i++) {
                short recHeartRate = (short) ((getShort(data, index + i * 2)) & 0x0000ffff);

                if (!bTouch) {
                    recHeartRate = 0x01fb;
                }

                HeartRate heartRate = new HeartRate();
                heartRate.tick = (firstTick + i * 4);
                heartRate.rate = (recHeartRate);
                heartRates.add(heartRate);
            }
        } else if (length == 26) {
            //首个点为完整值，后续24个点为差值
            short init = getShort(data, index);
            // A start of 500 with deltas 3 and -2 gives 500, 503, 501. Without contact only the
            // start is replaced, so the deltas are still added to the filler value.
            if (!bTouch) init = 0x01fb;
            HeartRate heartRate = new HeartRate();
            heartRate.tick = (firstTick);
            heartRate.rate = (init);
            heartRates.add(heartRate);
            for (int i = 0; i < 24; i++) {
                int n = data[index + 2 + i];
                init += n;
                heartRate = new HeartRate();
                heartRate.tick = (firstTick + (i + 1) * 4);
                heartRate.rate = (init);
                heartRates.add(heartRate);
            }
        }
        return heartRates;
    }

    /**
     * Ends any survey loop and releases the receivers, the LE binding and the scans. The steps
     * share one try block, so an exception in one step skips the steps after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //结束测量线程
        IsSurveyStart = false;
        try {
            //取消监听网络的广播
            networkStateChangeListener.unregisterReceiver();
            //注销广播并解除绑定连接蓝牙服务
            unregisterReceiver(mBluetoothSearchReceiver);
            unregisterReceiver(mBluetoothDataReceiver);
            unbindService(mBluetoothServiceConnection);
            //停止还在进行的扫描
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } catch (Exception e) {
            Log.i(TAG, "run: unregisterReceiver exception:" + e.getLocalizedMessage());
        }
    }
}
