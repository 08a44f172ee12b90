/*
 * A stand-in for the ECG patch device on Robolectric's Bluetooth shadows, written from the app's
 * protocol (service.BluetoothService and its GATT wrapper ble.BluetoothLeService), NOT the device.
 * While switched on and unconnected it advertises every 200 ms: an LE scan result with a real
 * advertising record (flags, the 0xFFF0 service, its name) to every LE scan callback, and
 * ACTION_FOUND while a classic discovery runs. It accepts the GATT connection the app opens to its
 * address (one service 0xFFF0: notify 0xFFF1 with its 0x2902 descriptor, write 0xFFF2), reads every
 * command the app writes (each 0xDF command ends in CRC-16/MODBUS, low byte first): start A2, stop
 * A3, keep-alive B6, light off A6 / on A7, resend A8 idx. Started, it notifies every 100 ms an A1
 * frame (DF A1 idx pwr st, 25 big-endian samples of 250 Hz, CRC) of an ECG it computes (baseline
 * 0x1FB, 102 units per mV, P-QRS-T at the beat rate set) and each second a B2 temperature frame.
 * Time is Robolectric's clock: everything runs as main-looper tasks, so the test's idleFor drives it.
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class EcgPatch {
    public static final String NAME = "ECG Patch";
    public static final UUID SERVICE = uuid16(0xfff0), NOTIFY = uuid16(0xfff1), WRITE = uuid16(0xfff2),
            CCC = uuid16(0x2902);
    public static final int SAMPLE_HZ = 250, BASELINE = 0x1fb, UNITS_PER_MV = 102;
    // P, Q, R, S, T waves: offset from the R peak (s), width (s), height (mV)
    private static final double[][] WAVES = {{-0.20, 0.025, 0.15}, {-0.035, 0.010, -0.12},
            {0, 0.012, 1.3}, {0.035, 0.010, -0.30}, {0.26, 0.045, 0.30}};

    public final String address;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    private final byte[][] sent = new byte[255][];  // last frame of each idx, for resends
    private volatile int beatRate = 72, battery = 80;
    private volatile double temperature = 36.5;
    private volatile boolean electrodeOff, on, streaming, lightOn = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private long samples;  // samples sent since switched on

    private EcgPatch(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);  // the one the app gets
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(g -> main.post(() -> accept(g)));
    }

    /** A patch at this address, switched on: it advertises until connected. */
    public static EcgPatch switchOn(String address) {
        EcgPatch patch = new EcgPatch(address);
        patch.on = true;
        patch.main.post(patch.advertise);
        return patch;
    }

    /** Stops advertising and streaming; the connection, if any, is left to the app. */
    public void switchOff() {
        on = streaming = false;
        main.removeCallbacksAndMessages(null);
    }

    public void setBeatRate(int beatsPerMinute) { beatRate = beatsPerMinute; }
    public void setBattery(int percent) { battery = percent; }
    public void setTemperature(double celsius) { temperature = celsius; }
    public void setElectrodeOff(boolean off) { electrodeOff = off; }

    public boolean isConnected() { return gatt != null; }
    public boolean isStreaming() { return streaming; }
    public boolean isLightOn() { return lightOn; }
    /** Every command the app wrote, in order, CRC checked (a bad one is not kept). */
    public List<byte[]> commands() { synchronized (commands) { return new ArrayList<>(commands); } }
    /** The command byte (A2, B6, ...) of each command written, in order. */
    public List<Integer> commandCodes() {
        List<Integer> codes = new ArrayList<>();
        for (byte[] c : commands()) codes.add(c[1] & 0xff);
        return codes;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!on) return;
            if (gatt == null) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                    cb.onLeScan(device, -48, advertisingRecord());
                // As with Android's broadcast, EXTRA_DEVICE is present, but the EXTRA_CLASS that
                // Android always adds is missing.
                if (adapter.isDiscovering())
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, NAME));
            }
            main.postDelayed(this, 200);
        }
    };

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (!streaming || gatt == null) return;
            int idx = (int) (samples / 25 % 255);
            byte[] frame = new byte[57];
            frame[0] = (byte) 0xdf;
            frame[1] = (byte) 0xa1;
            frame[2] = (byte) idx;
            frame[3] = (byte) (0x53 + (Math.max(10, Math.min(100, battery)) - 10) * 26 / 90);
            frame[4] = (byte) (electrodeOff ? 1 : 0);
            for (int i = 0; i < 25; i++) {
                int v = electrodeOff ? BASELINE + (int) (samples % 7) * 40 : sample(samples);
                frame[5 + 2 * i] = (byte) (v >> 8);
                frame[6 + 2 * i] = (byte) v;
                samples++;
            }
            sent[idx] = withCrc(frame);
            send(sent[idx]);
            if (samples % SAMPLE_HZ == 0) {  // once a second
                int t = (int) Math.round((140.41 - temperature) * 7.428571);
                send(withCrc(new byte[] {(byte) 0xdf, (byte) 0xb2, (byte) (t >> 8), (byte) t, 0, 0}));
            }
            main.postDelayed(this, 1000 * 25 / SAMPLE_HZ);
        }
    };

    /** The ECG value of sample n: baseline plus the sum of the waves of the nearest beats. */
    private int sample(long n) {
        double t = (double) n / SAMPLE_HZ, period = 60.0 / beatRate;
        double beat = Math.floor(t / period), mv = 0;
        for (double b = beat - 1; b <= beat + 1; b++) {
            double r = (b + 0.4) * period;  // R peak at 40 % of each cycle
            for (double[] w : WAVES) {
                double x = (t - r - w[0]) / w[1];
                mv += w[2] * Math.exp(-x * x / 2);
            }
        }
        return BASELINE + (int) Math.round(mv * UNITS_PER_MV);
    }

    /** The app opened a GATT to this address: offer the service and answer the connection. */
    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt sg = Shadow.extract(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(n);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(n);
        app = sg.getGattCallback();
        sg.setGattCallback(new Relay());
        notify = n;
        gatt = g;
        sg.notifyConnection(address);
    }

    private void send(byte[] frame) {
        notify.setValue(frame);
        app.onCharacteristicChanged(gatt, notify, frame);
    }

    /** A command written by the app (on the writer's thread); acted on as a main-looper task. */
    private void command(byte[] c) {
        if (c == null || c.length < 4 || (c[0] & 0xff) != 0xdf || crc(c, c.length - 2) != crcOf(c)) return;
        commands.add(c.clone());
        main.post(() -> {
            switch (c[1] & 0xff) {
                case 0xa2:
                    if (!streaming) main.post(stream);
                    streaming = true;
                    break;
                case 0xa3: streaming = false; main.removeCallbacks(stream); break;
                case 0xa6: lightOn = false; break;
                case 0xa7: lightOn = true; break;
                case 0xa8: if (c.length == 5 && sent[c[2] & 0xff] != null) send(sent[c[2] & 0xff]); break;
                default: break;  // B6 keep-alive: nothing to answer
            }
        });
    }

    private void dropped() {
        gatt = null;
        streaming = false;
        main.removeCallbacks(stream);
    }

    /** Sits between the shadow gatt and the app's callback: sees the writes, passes everything on. */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to = app;

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED && g == gatt) main.post(EcgPatch.this::dropped);
            to.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { to.onServicesDiscovered(g, status); }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            command(c.getValue());
            to.onCharacteristicWrite(g, c, status);
        }
    }

    private byte[] advertisingRecord() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[3 + 4 + 2 + name.length];
        System.arraycopy(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xf0, (byte) 0xff, (byte) (name.length + 1), 0x09},
                0, r, 0, 9);
        System.arraycopy(name, 0, r, 9, name.length);
        return r;
    }

    private static byte[] withCrc(byte[] f) {
        int crc = crc(f, f.length - 2);
        f[f.length - 2] = (byte) crc;  // low byte first
        f[f.length - 1] = (byte) (crc >> 8);
        return f;
    }

    private static int crcOf(byte[] f) {
        return (f[f.length - 2] & 0xff) | (f[f.length - 1] & 0xff) << 8;
    }

    /** CRC-16/MODBUS: init 0xFFFF, reflected polynomial 0xA001. */
    static int crc(byte[] b, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= b[i] & 0xff;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xa001 : crc >>> 1;
        }
        return crc;
    }

    private static UUID uuid16(int short16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
    }
}
