/*
 * Ties the shared GATT logic in GattService to the blood-pressure meter by passing its service,
 * write and notify UUIDs and its action names. onBind returns a LocalBinder whose getService hands
 * the binding caller this instance, so the caller can call initialize, connect and writeData on it
 * directly.
 */
package cn.torraria.jialian.medicalathomeheart.ble;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * GATT connection to the BPM-188 blood-pressure meter, bound by BluetoothBloodService. Connection
 * changes, received frames and finished writes are broadcast with the cn.medlinkfamily actions
 * BluetoothBloodService registers (the connected one is spelled with ".example").
 */
public class BluetoothLeBloodService extends GattService {

    //血压计的服务、写特征、通知特征
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();

    public BluetoothLeBloodService() {
        // All other names derive from the prefix: disconnects use the prefix plus
        // ACTION_GATT_DISCONNECTED, and received bytes travel under the prefix plus EXTRA_DATA.
        super("BluetoothLeBloodService", SERVICE_UUID, WRITE_UUID, NOTIFY_UUID,
                "cn.medlinkfamily.example.bluetooth.le.ACTION_GATT_CONNECTED", "cn.medlinkfamily.bluetooth.le.");
    }

    /**
     * Binder for in-process binding. It hands out this object itself rather than a remote
     * interface.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeBloodService getService() {
            return BluetoothLeBloodService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
