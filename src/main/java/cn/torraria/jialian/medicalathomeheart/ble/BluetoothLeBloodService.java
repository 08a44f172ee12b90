package cn.torraria.jialian.medicalathomeheart.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * GATT connection to the BPM-188 blood-pressure meter, bound by BluetoothBloodService. Connection
 * changes, received frames and finished writes are broadcast with the cn.medlinkfamily actions
 * BluetoothBloodService registers (the connected one is spelled with ".example").
 */
public class BluetoothLeBloodService extends Service {
    private static final String TAG = "BluetoothLeBloodService";

    //血压计的服务、写特征、通知特征
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String ACTION_GATT_CONNECTED = "cn.medlinkfamily.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "cn.medlinkfamily.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "cn.medlinkfamily.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_GATT_SERVICES_NO_DISCOVERED = "cn.medlinkfamily.bluetooth.le.GATT_SERVICES_NO_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "cn.medlinkfamily.bluetooth.le.ACTION_DATA_AVAILABLE";
    private static final String ACTION_WRITE_SUCCESSFUL = "cn.medlinkfamily.bluetooth.le.WRITE_SUCCESSFUL";
    private static final String EXTRA_DATA = "cn.medlinkfamily.bluetooth.le.EXTRA_DATA";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    //连接线程里赋值，回调和设备替身在别的线程读取
    public volatile BluetoothGatt mBluetoothGatt;
    private volatile BluetoothGattCharacteristic mWriteCharacteristic;

    public class LocalBinder extends Binder {
        public BluetoothLeBloodService getService() {
            return BluetoothLeBloodService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to get BluetoothManager");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts a connection; the result arrives later as a broadcast. A gatt left from an earlier
     * connection is closed first.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "connect: bad address " + address);
            return false;
        }
        close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    private void close() {
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
    }

    @SuppressWarnings("deprecation")
    public void writeData(byte[] data) {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        if (gatt == null || characteristic == null || data == null) return;
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic))
            Log.e(TAG, "writeData failed");
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastData(byte[] data) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    //找到服务和特征后打开通知
    @SuppressWarnings("deprecation")
    private boolean enableNotification(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) return false;
        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(WRITE_UUID);
        BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
        if (writeCharacteristic == null || notifyCharacteristic == null) return false;
        if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) return false;
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) return false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) return false;
        mWriteCharacteristic = writeCharacteristic;
        return true;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && enableNotification(gatt)) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered: no usable service, status " + status);
                broadcastUpdate(ACTION_GATT_SERVICES_NO_DISCOVERED);
            }
        }

        // Android 13 and later
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastData(value);
        }

        // before Android 13
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(ACTION_WRITE_SUCCESSFUL);
        }
    };
}
