/*
 * A stand-in for the BPM-188 blood-pressure meter on Robolectric's Bluetooth shadows, NOT the real
 * meter; written from the app's protocol (BluetoothBloodService, BluetoothLeBloodService).
 * While the phone runs classic discovery it answers with ACTION_FOUND under the name BPM-188; it
 * accepts each GATT connection (service ffe0: write ffe2, notify ffe1 with its 00002902 descriptor)
 * and, once notifications are on, answers the start command 02 40 DC 01 A1 3C with frames
 * 02 40 DD LEN payload XOR (XOR over 0x40..payload end): battery (LEN 3, byte 6), the cuff pressure
 * as it inflates (LEN 2, big-endian), then the result (LEN 12: byte 5 = 0 valid, systolic 5..6,
 * diastolic 7..8, pulse 11..12; else byte 5 = 1 and byte 12 the error code). Stop (A2 3F) cancels.
 * Frames follow each other every 100 ms on the main looper's clock; the test moves it.
 */
package stub.device;

import static cn.torraria.jialian.medicalathomeheart.ble.BluetoothLeBloodService.CLIENT_CHARACTERISTIC_CONFIG;
import static cn.torraria.jialian.medicalathomeheart.ble.BluetoothLeBloodService.NOTIFY_UUID;
import static cn.torraria.jialian.medicalathomeheart.ble.BluetoothLeBloodService.SERVICE_UUID;
import static cn.torraria.jialian.medicalathomeheart.ble.BluetoothLeBloodService.WRITE_UUID;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Bpm188 {
    public static final String NAME = "BPM-188";
    private static final long STEP_MS = 100;

    private final String address;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Thread listener;
    // the latest connection
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    // the next measurement
    private int systolic = 120, diastolic = 80, pulse = 72, error = 0, battery = 80;
    private boolean measuring;

    public Bpm188(String address) {
        this.address = address;
    }

    /** The result of the next measurement. */
    public void measures(int systolic, int diastolic, int pulse) {
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.error = 0;
    }

    /** The next measurement ends in this error code instead of a result. */
    public void fails(int code) {
        this.error = code;
    }

    public void battery(int level) {
        this.battery = level;
    }

    /** Powers on: discoverable while the phone discovers, connectable over GATT. */
    public void switchOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter keeps one device per address: the app's getRemoteDevice(address) gets this one.
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(g -> main.post(() -> accept(g)));
        listener = new Thread(() -> {
            boolean answered = false;
            while (!Thread.currentThread().isInterrupted()) {
                boolean inquiry = adapter.isDiscovering();
                if (inquiry && !answered) main.post(this::answerInquiry);
                answered = inquiry;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "BPM-188");
        listener.setDaemon(true);
        listener.start();
    }

    public void switchOff() throws InterruptedException {
        main.removeCallbacksAndMessages(this);
        measuring = false;
        if (listener != null) {
            listener.interrupt();
            listener.join();
        }
    }

    private void answerInquiry() {
        if (!adapter.isDiscovering()) return;
        // Only EXTRA_DEVICE and EXTRA_NAME are sent; Android's own ACTION_FOUND always carries
        // EXTRA_CLASS as well, so a receiver reading the device class gets nothing here.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, NAME));
    }

    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt sg = Shadow.extract(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(out);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(out);
        BluetoothGattCallback appCallback = sg.getGattCallback();
        // Between the gatt and the app's callback: each write the app makes reaches the meter.
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                appCallback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                appCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                appCallback.onCharacteristicWrite(gatt, ch, status);
                if (ch.getUuid().equals(WRITE_UUID)) command(ch.getValue());
            }
        });
        gatt = g;
        app = appCallback;
        notify = out;
        sg.notifyConnection(address);
    }

    private void command(byte[] c) {
        if (c == null || c.length != 6 || c[0] != 0x02 || c[1] != 0x40 || c[2] != (byte) 0xDC || c[3] != 1
                || c[5] != xor(c, 5)) return;
        if (c[4] == (byte) 0xA2) {
            main.removeCallbacksAndMessages(this);
            measuring = false;
        } else if (c[4] == (byte) 0xA1 && !measuring) {
            measuring = true;
            List<byte[]> frames = new ArrayList<>();
            frames.add(frame(0, 0, battery));
            for (int p = 20; p < systolic + 30; p += 20) frames.add(frame(p >> 8, p));
            frames.add(error != 0
                    ? frame(0, 1, 0, 0, 0, 0, 0, 0, error, 0, 0, 0)
                    : frame(0, systolic >> 8, systolic, diastolic >> 8, diastolic, 0, 0, pulse >> 8, pulse, 0, 0, 0));
            for (int i = 0; i < frames.size(); i++) {
                byte[] f = frames.get(i);
                boolean last = i == frames.size() - 1;
                main.postDelayed(() -> {
                    send(f);
                    if (last) measuring = false;
                }, this, (i + 1) * STEP_MS);
            }
        }
    }

    /** A notification, sent only while the app has them on (its 00002902 descriptor written). */
    private void send(byte[] f) {
        byte[] ccc = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG).getValue();
        if (!Arrays.equals(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        notify.setValue(f);
        // The app's callback runs here on the main looper, in the task that sends the frame, where
        // Android would call onCharacteristicChanged on a binder thread.
        app.onCharacteristicChanged(gatt, notify, f);
    }

    /** 02 40 DD LEN payload XOR. */
    static byte[] frame(int... payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x02;
        f[1] = 0x40;
        f[2] = (byte) 0xDD;
        f[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[4 + i] = (byte) payload[i];
        f[f.length - 1] = xor(f, f.length - 1);
        return f;
    }

    private static byte xor(byte[] f, int end) {
        byte x = 0;
        for (int i = 1; i < end; i++) x ^= f[i];
        return x;
    }
}
