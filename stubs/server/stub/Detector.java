// Stand-in for a Bluetooth LE radiation detector of the family the app calls AtomTag (its device
// types 1-5): it advertises in scan results, takes the GATT connection through Robolectric's
// Bluetooth shadows, serves the characteristics the app looks up (measurement, thresholds,
// configuration, calibration, name, firmware), keeps what the app writes as its state, and
// notifies a measurement every 2 s computed from a simulated count rate and the dose it adds up.
// An advertised name that starts with "Obsidian" makes it the Obsidian kind (device type 8): its
// data and settings services hold the same simulation as values that the app polls, with no
// notifications, and the dose is kept per user.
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

/**
 * switchOn sets accept as the device's connection interceptor, so each connection the app opens to
 * this address rebuilds the characteristic map and services, swaps the app's callback for a
 * Listener that forwards to it, and, on the main looper, reports the connection and restarts the
 * measure runnable 2 s later. Characteristic writes that reach Listener.onCharacteristicWrite go
 * to take, which keeps the bytes for writes() and updates the fields, and showState then copies
 * them into the characteristic values the app reads. The measure runnable reposts itself every 2 s
 * until gatt is cleared by loseLink or by a disconnect that Listener sees for this connection. A
 * test calls advertise while the app scans and switchOn before the app connects, then uses the
 * getters to check what the app changed.
 */
public final class Detector {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[] THRESHOLDS = {GattAttributes.ATOMTAG_THRESHOLD1,
            GattAttributes.ATOMTAG_THRESHOLD2, GattAttributes.ATOMTAG_THRESHOLD3};

    public final String address;
    private final String advertisedName;
    private final boolean obsidian;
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
    private float deadTime = 2.0f;
    private short measuringTime = 60;
    private double countRate = 2;
    private double doseMsv;
    private int battery = 80;
    private int temperature = 21;
    private int melodies;
    // the Obsidian kind's state: dose per user in microsievert, status and flags words, units
    private final double[] userDose = new double[2];
    private int currentUser = 1;
    private int status;
    private int flags = 0x171; // sound, the three alarms and Bluetooth
    private byte[] units = {0};

    private final Runnable measure = new Runnable() {
        @Override
        public void run() {
            if (gatt == null) return;
            double doseRate = doseRate();
            doseMsv += doseRate * 2 / 3600 / 1000;
            main.postDelayed(this, 2000);
            if (obsidian) {
                userDose[currentUser - 1] += doseRate * 2 / 3600;
                showState();
                return;
            }
            ByteBuffer frame = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
            frame.put((byte) 0).putFloat((float) doseMsv).putFloat((float) doseRate)
                    .putShort((short) Math.round(countRate * 2)).put((byte) battery).put((byte) temperature);
            // A measurement goes to onCharacteristicChanged every 2 s whether or not the app has
            // written the CCCD descriptor that atomTagService adds, whereas a BLE peripheral sends
            // notifications only after the client enables them in that descriptor.
            notifyApp(GattAttributes.UUID_MEASUREMENT, frame.array());
        }
    };

    /** A detector that advertises this name (AtomSwift, AtomFast, Obsidian, ...) from this address. */
    public Detector(String address, String name) {
        this.address = address;
        this.advertisedName = name;
        this.obsidian = name.toLowerCase().startsWith("obsidian");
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
        // The result goes to every registered scan callback whatever filters or settings the scan
        // was started with, unlike Android, which reports only results that match the app's
        // ScanFilters.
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
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService information = new BluetoothGattService(UUID.fromString(GattAttributes.ATOMTAG_DEVICE_INFORMATION_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(information, GattAttributes.ATOMTAG_FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ);
        shadow.addDiscoverableService(information);
        if (obsidian) {
            BluetoothGattService data = new BluetoothGattService(UUID.fromString(GattAttributes.OBSIDIAN_DATA_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : new UUID[]{GattAttributes.OBSIDIAN_DOSERATE, GattAttributes.OBSIDIAN_DOSERATE_ERR, GattAttributes.OBSIDIAN_DOSE_U1,
                    GattAttributes.OBSIDIAN_DOSE_U2, GattAttributes.OBSIDIAN_CPS, GattAttributes.OBSIDIAN_BATTERY, GattAttributes.OBSIDIAN_STATUS})
                add(data, uuid.toString(), BluetoothGattCharacteristic.PROPERTY_READ);
            BluetoothGattService settings = new BluetoothGattService(UUID.fromString(GattAttributes.OBSIDIAN_SETTINGS_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : new UUID[]{GattAttributes.OBSIDIAN_UNITS, GattAttributes.OBSIDIAN_THRESH_MED1, GattAttributes.OBSIDIAN_THRESH_MED2,
                    GattAttributes.OBSIDIAN_THRESH_DOSE, GattAttributes.OBSIDIAN_CURRENT_USER, GattAttributes.OBSIDIAN_FLAGS})
                add(settings, uuid.toString(), readWrite);
            add(settings, GattAttributes.OBSIDIAN_RESET_DOSE.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE);
            shadow.addDiscoverableService(data);
            shadow.addDiscoverableService(settings);
        } else {
            shadow.addDiscoverableService(atomTagService(shadow, readWrite));
        }
        shadow.setRssi(-61);
        shadow.setGattCallback(new Listener(app));
        showState();
        main.post(() -> {
            shadow.notifyConnection(address);
            main.removeCallbacks(measure);
            main.postDelayed(measure, 2000);
        });
    }

    private BluetoothGattService atomTagService(ShadowBluetoothGatt shadow, int readWrite) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.ATOMTAG_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = add(service, GattAttributes.ATOMTAG_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        add(service, GattAttributes.ATOMTAG_MEASUREMENT2, BluetoothGattCharacteristic.PROPERTY_READ);
        for (String threshold : THRESHOLDS) add(service, threshold, readWrite);
        add(service, GattAttributes.ATOMTAG_CONFIG, readWrite);
        add(service, GattAttributes.ATOMTAG_CONFIG2, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service, GattAttributes.ATOMTAG_CALIBRATION, readWrite);
        add(service, GattAttributes.ATOMTAG_TEXT, readWrite);
        shadow.allowCharacteristicNotification(measurement);
        return service;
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
        value(GattAttributes.ATOMTAG_FIRMWARE_REVISION, firmware.getBytes(StandardCharsets.US_ASCII));
        if (obsidian) {
            double doseRate = doseRate();
            // the spread of the rate over the measuring time's counts, twice the standard deviation
            double spread = 2 * doseRate / Math.sqrt(Math.max(1, countRate * measuringTime));
            value(GattAttributes.OBSIDIAN_DOSERATE, floatLE(doseRate));
            value(GattAttributes.OBSIDIAN_DOSERATE_ERR, floatLE(spread));
            value(GattAttributes.OBSIDIAN_DOSE_U1, floatLE(userDose[0]));
            value(GattAttributes.OBSIDIAN_DOSE_U2, floatLE(userDose[1]));
            value(GattAttributes.OBSIDIAN_CPS, floatLE(countRate));
            value(GattAttributes.OBSIDIAN_BATTERY, uint16LE(battery));
            value(GattAttributes.OBSIDIAN_STATUS, uint16LE(status));
            value(GattAttributes.OBSIDIAN_THRESH_MED1, floatLE(rateThresholds[0]));
            value(GattAttributes.OBSIDIAN_THRESH_MED2, floatLE(rateThresholds[1]));
            value(GattAttributes.OBSIDIAN_THRESH_DOSE, floatLE(doseThresholds[0] * 1000));
            value(GattAttributes.OBSIDIAN_CURRENT_USER, new byte[]{(byte) currentUser});
            value(GattAttributes.OBSIDIAN_FLAGS, uint16LE(flags));
            value(GattAttributes.OBSIDIAN_UNITS, units.clone());
            return;
        }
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
        value(GattAttributes.ATOMTAG_MEASUREMENT2, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 20).putShort((short) 88).putShort((short) 120).array());
    }

    private void value(String uuid, byte[] value) {
        value(UUID.fromString(uuid), value);
    }

    private void value(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (characteristic != null) characteristic.setValue(value);
    }

    /** Microsievert an hour from the simulated count rate, at the sensitivity in counts per microroentgen. */
    private double doseRate() {
        return countRate * 36 / sensitivity;
    }

    private static byte[] floatLE(double value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((float) value).array();
    }

    private static byte[] uint16LE(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private static float floatOf(byte[] data) {
        return ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    private void notifyApp(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    /** What the app wrote: a command, new values, or an empty write. */
    private void take(UUID uuid, byte[] data) {
        received.computeIfAbsent(uuid, k -> new ArrayList<>()).add(data);
        if (obsidian) {
            if (uuid.equals(GattAttributes.OBSIDIAN_THRESH_MED1) && data.length >= 4) rateThresholds[0] = floatOf(data);
            if (uuid.equals(GattAttributes.OBSIDIAN_THRESH_MED2) && data.length >= 4) rateThresholds[1] = floatOf(data);
            if (uuid.equals(GattAttributes.OBSIDIAN_THRESH_DOSE) && data.length >= 4) doseThresholds[0] = floatOf(data) / 1000;
            if (uuid.equals(GattAttributes.OBSIDIAN_CURRENT_USER) && data.length >= 1 && (data[0] == 1 || data[0] == 2)) currentUser = data[0];
            if (uuid.equals(GattAttributes.OBSIDIAN_FLAGS) && data.length >= 2) flags = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
            if (uuid.equals(GattAttributes.OBSIDIAN_UNITS)) units = data;
            if (uuid.equals(GattAttributes.OBSIDIAN_RESET_DOSE)) userDose[currentUser - 1] = 0;
            showState();
            return;
        }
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

    /** The Obsidian kind's dose of its current user, in microsievert. */
    public double dose() {
        return userDose[currentUser - 1];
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
