/*
 * Ties the shared GATT logic in GattService to the ECG patch through its own UUIDs and action
 * names. onBind returns a LocalBinder whose getService gives the binding caller this instance for
 * initialize, connect and writeData.
 */
package cn.torraria.jialian.medicalathomeheart.ble;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * GATT connection to the ECG patch, bound by BluetoothService. Connection changes, received frames
 * and finished writes are broadcast with the com.jianlian.le actions BluetoothService registers.
 */
public class BluetoothLeService extends GattService {

    //心电设备的服务、写特征、通知特征
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();

    public BluetoothLeService() {
        // Here the connected action shares the prefix, so every action starts with the same text.
        // For example, data arrives as the prefix plus ACTION_DATA_AVAILABLE.
        super("BluetoothLeService", SERVICE_UUID, WRITE_UUID, NOTIFY_UUID,
                "com.jianlian.le.ACTION_GATT_CONNECTED", "com.jianlian.le.");
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder. GattService.onUnbind closes the connection when the
        // binding ends.
        return mBinder;
    }
}
