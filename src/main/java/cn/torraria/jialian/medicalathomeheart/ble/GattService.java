/*
 * Drives one BLE link for a subclass that supplies UUIDs and action names. A caller binds, calls
 * initialize to get the adapter, then connect. The callback broadcasts the connection and starts
 * discovery, after which enableNotification finds both characteristics, turns notifications on and
 * stores the write characteristic. Only then does writeData send anything. Incoming notification
 * bytes and successful writes become broadcasts, and close releases the gatt on unbind and before
 * every new connect.
 */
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
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * GATT connection to one measuring device: connects, finds the device's service, turns its
 * notifications on, writes commands, and broadcasts connection changes, received frames and
 * finished writes with the actions of the service that binds it.
 */
public abstract class GattService extends Service {
    /**
     * Descriptor the client writes on the device to switch notifications on for a characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String mTag;
    private final UUID mServiceUuid;
    private final UUID mWriteUuid;
    private final UUID mNotifyUuid;
    private final String mActionConnected;
    private final String mActionDisconnected;
    private final String mActionServicesDiscovered;
    private final String mActionNoServices;
    private final String mActionDataAvailable;
    private final String mActionWriteSuccessful;
    /**
     * Extra key under which broadcastData puts the received bytes.
     */
    private final String mExtraData;

    /**
     * actionPrefix begins every action but the connected one, which is given whole.
     */
    protected GattService(String tag, UUID service, UUID write, UUID notify, String connectedAction, String actionPrefix) {
        mTag = tag;
        mServiceUuid = service;
        mWriteUuid = write;
        mNotifyUuid = notify;
        mActionConnected = connectedAction;
        // Example: for prefix "x." the actions become "x.ACTION_GATT_DISCONNECTED",
        // "x.GATT_SERVICES_NO_DISCOVERED" and so on, and the data key is "x.EXTRA_DATA".
        mActionDisconnected = actionPrefix + "ACTION_GATT_DISCONNECTED";
        mActionServicesDiscovered = actionPrefix + "ACTION_GATT_SERVICES_DISCOVERED";
        mActionNoServices = actionPrefix + "GATT_SERVICES_NO_DISCOVERED";
        mActionDataAvailable = actionPrefix + "ACTION_DATA_AVAILABLE";
        mActionWriteSuccessful = actionPrefix + "WRITE_SUCCESSFUL";
        mExtraData = actionPrefix + "EXTRA_DATA";
    }

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last connect attempt. It is set even when the attempt fails later, and close
     * does not clear it.
     */
    public String mBluetoothDeviceAddress;
    //连接线程里赋值，回调和设备替身在别的线程读取
    public volatile BluetoothGatt mBluetoothGatt;
    /**
     * Set only after the descriptor write has started, so writeData does nothing until then. close
     * clears it.
     */
    private volatile BluetoothGattCharacteristic mWriteCharacteristic;

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the gatt, so a dropped binding does not keep the link open.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        if (mBluetoothManager == null) {
            // The manager is fetched once and kept, while the adapter is read again on every call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(mTag, "Unable to get BluetoothManager");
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
        // initialize must have succeeded first; otherwise the adapter is null and this returns
        // false.
        if (mBluetoothAdapter == null || address == null) return false;
        BluetoothDevice device;
        try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which is
            // turned into false before anything is closed.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.e(mTag, "connect: bad address " + address);
            return false;
        }
        // Any earlier gatt is released before the new one is made, so the fields always describe
        // the newest attempt.
        close();
        mBluetoothDeviceAddress = address;
        // autoConnect false asks for a direct attempt. From Android 6 the LE transport is named
        // explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // true only means the attempt began. Success or failure arrives later through
        // onConnectionStateChange.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        // The gatt object is kept, so close is still needed to free it. The disconnected broadcast
        // comes through the callback.
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
    }

    @SuppressWarnings("deprecation")
    public void writeData(byte[] data) {
        // Both volatile fields are read once into locals, so a close on another thread between the
        // check and the use cannot turn them null mid-call.
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        if (gatt == null || characteristic == null || data == null) return;
        characteristic.setValue(data);
        // writeCharacteristic returns false when the stack cannot start the write, for example
        // while another GATT operation is pending. The data is then dropped with only a log line.
        if (!gatt.writeCharacteristic(characteristic))
            Log.e(mTag, "writeData failed");
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastData(byte[] data) {
        Intent intent = new Intent(mActionDataAvailable);
        intent.putExtra(mExtraData, data);
        sendBroadcast(intent);
    }

    //找到服务和特征后打开通知
    @SuppressWarnings("deprecation")
    private boolean enableNotification(BluetoothGatt gatt) {
        // Any missing piece returns false and leaves mWriteCharacteristic unset, so writes stay
        // disabled.
        BluetoothGattService service = gatt.getService(mServiceUuid);
        if (service == null) return false;
        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(mWriteUuid);
        BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(mNotifyUuid);
        if (writeCharacteristic == null || notifyCharacteristic == null) return false;
        // Notifications need both steps: setCharacteristicNotification only lets the local stack
        // deliver them, and the descriptor write tells the device to send them.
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
                Log.i(mTag, "Connected to GATT server");
                broadcastUpdate(mActionConnected);
                // Discovery starts from within the callback, and its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(mTag, "Disconnected from GATT server");
                // The gatt stays open here; close or a new connect must release it.
                broadcastUpdate(mActionDisconnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each discovery sends exactly one of two broadcasts: services-discovered only when
            // status is success and every step of enableNotification started, and the no-services
            // action otherwise.
            if (status == BluetoothGatt.GATT_SUCCESS && enableNotification(gatt)) {
                broadcastUpdate(mActionServicesDiscovered);
            } else {
                Log.w(mTag, "onServicesDiscovered: no usable service, status " + status);
                broadcastUpdate(mActionNoServices);
            }
        }

        // Android 13 and later
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The bytes come as a parameter, and this array, not the characteristic's own buffer,
            // is what gets broadcast.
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
            // A failed write sends no broadcast, so a receiver waiting for the write-successful
            // action hears nothing for it.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(mActionWriteSuccessful);
        }
    };
}
