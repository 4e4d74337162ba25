// Stand-in for a Bluetooth LE radiation detector of the family the app calls AtomTag (its device
// types 1-5): it advertises in scan results, takes the GATT connection through Robolectric's
// Bluetooth shadows, serves the characteristics the app looks up (measurement, thresholds,
// configuration, calibration, name, firmware), keeps what the app writes as its state, and
// notifies a measurement every 2 s computed from a simulated count rate and the dose it adds up.
// All values are little-endian, as the device sends them.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.fe57.atomtag.GattAttributes;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Detector {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[] THRESHOLDS = {GattAttributes.ATOMTAG_THRESHOLD1,
            GattAttributes.ATOMTAG_THRESHOLD2, GattAttributes.ATOMTAG_THRESHOLD3};

    public final String address;
    private final String advertisedName;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, List<byte[]>> received = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    // the device's state
    private final byte[] config = new byte[8];
    private final float[] doseThresholds = {1f, 2f, 5f};
    private final float[] rateThresholds = {0.3f, 1f, 10f};
    private final byte[] thresholdSound = {0x11, 0x11, 0x11};
    private String label;
    private final String firmware = "1.2.5";
    private float sensitivity = 40f;
    private float background = 0.01f;
    private float deadTime = 0.000002f;
    private short measuringTime = 60;
    private double countRate = 2;
    private double doseMsv;
    private int battery = 80;
    private int temperature = 21;
    private int melodies;

    private final Runnable measure = new Runnable() {
        @Override
        public void run() {
            if (gatt == null) return;
            double doseRate = countRate * 36 / sensitivity;
            doseMsv += doseRate * 2 / 3600 / 1000;
            ByteBuffer frame = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
            frame.put((byte) 0).putFloat((float) doseMsv).putFloat((float) doseRate)
                    .putShort((short) Math.round(countRate * 2)).put((byte) battery).put((byte) temperature);
            notifyApp(GattAttributes.UUID_MEASUREMENT, frame.array());
            main.postDelayed(this, 2000);
        }
    };

    /** A detector that advertises this name (AtomSwift, AtomFast, ...) from this address. */
    public Detector(String address, String name) {
        this.address = address;
        this.advertisedName = name;
        this.label = name;
        config[1] = 1; // clicks
    }

    private static BluetoothAdapter adapter() {
        Context context = ApplicationProvider.getApplicationContext();
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Sends its advertisement to every scan the app runs: name, then label, flags, battery and temperature at bytes 26..29. */
    public void advertise() {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(advertisedName);
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 27;
        record[4] = (byte) 0xFF;
        record[26] = 1;
        record[28] = (byte) battery;
        record[29] = (byte) temperature;
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        ScanResult result = new ScanResult(device, scanRecord, -60, 0);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Switched on, it takes each connection the app opens to it. */
    public void switchOn() {
        shadowOf(adapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        app = shadow.getGattCallback();
        characteristics.clear();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.ATOMTAG_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattCharacteristic measurement = add(service, GattAttributes.ATOMTAG_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        add(service, GattAttributes.ATOMTAG_MEASUREMENT2, BluetoothGattCharacteristic.PROPERTY_READ);
        for (String threshold : THRESHOLDS) add(service, threshold, readWrite);
        add(service, GattAttributes.ATOMTAG_CONFIG, readWrite);
        add(service, GattAttributes.ATOMTAG_CONFIG2, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service, GattAttributes.ATOMTAG_CALIBRATION, readWrite);
        add(service, GattAttributes.ATOMTAG_TEXT, readWrite);
        BluetoothGattService information = new BluetoothGattService(UUID.fromString(GattAttributes.ATOMTAG_DEVICE_INFORMATION_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(information, GattAttributes.ATOMTAG_FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ);
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(information);
        shadow.allowCharacteristicNotification(measurement);
        shadow.setRssi(-61);
        shadow.setGattCallback(new Listener(app));
        showState();
        main.post(() -> {
            shadow.notifyConnection(address);
            main.removeCallbacks(measure);
            main.postDelayed(measure, 2000);
        });
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        characteristics.put(characteristic.getUuid(), characteristic);
        return characteristic;
    }

    /** Puts the state into the characteristics the app reads. */
    private void showState() {
        value(GattAttributes.ATOMTAG_CONFIG, config.clone());
        for (int i = 0; i < 3; i++)
            value(THRESHOLDS[i], ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                    .putFloat(doseThresholds[i]).putFloat(rateThresholds[i]).put((byte) 0).put(thresholdSound[i]).array());
        value(GattAttributes.ATOMTAG_CALIBRATION, ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(sensitivity).putFloat(background).putFloat(deadTime).putShort(measuringTime).array());
        byte[] name = new byte[20];
        byte[] ascii = label.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, name, 0, Math.min(19, ascii.length));
        value(GattAttributes.ATOMTAG_TEXT, name);
        value(GattAttributes.ATOMTAG_FIRMWARE_REVISION, firmware.getBytes(StandardCharsets.US_ASCII));
        value(GattAttributes.ATOMTAG_MEASUREMENT2, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 20).putShort((short) 88).putShort((short) 120).array());
    }

    private void value(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(UUID.fromString(uuid));
        if (characteristic != null) characteristic.setValue(value);
    }

    private void notifyApp(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    /** What the app wrote: a command, new values, or an empty write. */
    private void take(UUID uuid, byte[] data) {
        received.computeIfAbsent(uuid, k -> new ArrayList<>()).add(data);
        String id = uuid.toString();
        for (int i = 0; i < 3; i++)
            if (id.equalsIgnoreCase(THRESHOLDS[i]) && data.length >= 10) {
                ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                doseThresholds[i] = in.getFloat();
                rateThresholds[i] = in.getFloat();
                thresholdSound[i] = data[9];
            }
        if (id.equalsIgnoreCase(GattAttributes.ATOMTAG_TEXT))
            label = new String(data, StandardCharsets.US_ASCII).trim();
        if (id.equalsIgnoreCase(GattAttributes.ATOMTAG_CALIBRATION) && data.length >= 14) {
            ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            sensitivity = in.getFloat();
            background = in.getFloat();
            deadTime = in.getFloat();
            measuringTime = in.getShort();
        }
        if (id.equalsIgnoreCase(GattAttributes.ATOMTAG_CONFIG) && data.length >= 2) {
            int command = data[0] & 0xFF, argument = data[1] & 0xFF;
            if ((command == 0x0A || command == 0x13) && argument == 0) config[7] |= (byte) 0x80;
            if ((command == 0x10 || command == 0x14) && argument == 0) config[7] &= 0x7F;
            if (command == 0x08) setShort(1, 0);
            if (command == 0x01) setShort(1, argument);
            if (command == 0xE0) config[3] = (byte) ((config[3] & ~0x60) | ((argument & 3) << 5));
            if (command == 0xAA) melodies++;
        }
        showState();
    }

    private void setShort(int at, int value) {
        config[at] = (byte) value;
        config[at + 1] = (byte) (value >> 8);
    }

    /** The link drops, as when the detector goes out of range. */
    public void loseLink() {
        BluetoothGatt lost = gatt;
        gatt = null;
        main.removeCallbacks(measure);
        shadowOf(lost).notifyDisconnection(address);
    }

    public void setCountRate(double countsPerSecond) {
        countRate = countsPerSecond;
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Every write the app made to this characteristic, in order. */
    public List<byte[]> writes(String uuid) {
        List<byte[]> writes = received.get(UUID.fromString(uuid));
        return writes == null ? new ArrayList<>() : writes;
    }

    public float rateThreshold(int number) {
        return rateThresholds[number - 1];
    }

    public boolean isSilent() {
        return (config[7] & 0x80) != 0;
    }

    public int searchSpeed() {
        return (config[3] >> 5) & 3;
    }

    public String label() {
        return label;
    }

    public float sensitivity() {
        return sensitivity;
    }

    public int melodies() {
        return melodies;
    }

    /** Hands the app's GATT events on, and takes its writes as they arrive. */
    private final class Listener extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Listener(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                main.removeCallbacks(measure);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] data = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            take(c.getUuid(), data);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }
    }
}
