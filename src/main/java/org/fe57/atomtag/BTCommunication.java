/*
 * Wraps one Android BLE GATT connection so callers can read and write characteristics and switch
 * notifications by service and characteristic UUID. Requests go into a single FIFO queue whose
 * head is the operation currently in flight; a new request is sent at once only when the queue was
 * empty. The GATT callbacks advance the queue when an operation completes and forward events to
 * the registered Callbacks. A Handler-driven task ticks about once a second, tracks link state,
 * runs a notification watchdog and reconnects to the last address while reconnection is enabled by
 * connectDevice and not yet cancelled by disconnectDevice.
 */
package org.fe57.atomtag;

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
import android.os.Handler;

import com.mitavio.scid.Log;

import java.util.LinkedList;
import java.util.UUID;

public class BTCommunication implements IBTCommunication
{
    private final static String TAG = BTCommunication.class.getSimpleName();
    /**
     * Watchdog length in timer ticks; at 1050 ms per tick, 32 ticks is about 33.6 s without
     * notifications or a successful descriptor write before the link is treated as lost.
     */
    private final static int WD_PEDIOD = 32;

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Pending GATT operations; the head is the one already sent, and it is removed only when its
     * completion callback arrives, so at most one read, write or descriptor write is outstanding.
     */
    private LinkedList<org.fe57.atomtag.BTCommunication.BluetoothLeMessage> queue = new LinkedList<>();
    private BluetoothGatt gatt;
    private Callbacks callback;
    private Handler handler;
    /**
     * Refreshed on each timer tick; the old value moves to previous_connection_state so the tick
     * can see a connected-to-lost transition.
     */
    private int current_connection_state = BluetoothProfile.STATE_DISCONNECTED;
    private int previous_connection_state = BluetoothProfile.STATE_DISCONNECTED;
    private int timer_counter = 0;  //  to init connection after few seconds
    private boolean do_reconnect = false;
    private boolean timedTaskStarted = false;
    private String mBluetoothDeviceAddress;
    /**
     * Last RSSI reported by onReadRemoteRssi; connectDevice resets it to -120 so a value from the
     * previous device is not returned.
     */
    private int mrssi = -120;
    /**
     * Counted down by timedTask and reset by incoming notifications and successful descriptor
     * writes.
     */
    private int notificationWatchdog = WD_PEDIOD;
    /**
     * Passed as the autoConnect argument of connectGatt, so it only affects connections opened
     * after it is set.
     */
    private boolean autoconnect = false;
    private final Object writeLock = new Object();
    /**
     * The same monitor as writeLock, so reads, writes and the queue advances they trigger exclude
     * one another.
     */
    private final Object readLock = writeLock;
    /**
     * Cleared whenever the link leaves the connected state and set only by a successful service
     * discovery; readChar and writeChar refuse to queue anything while it is false.
     */
    private boolean serviceDiscovered = false;

    /**
     * One queued GATT operation; READ and WRITE use the resolved characteristic, while
     * SET_NOTIFICATION keeps the three UUIDs and resolves them only when the request is actually
     * sent.
     */
    private static class BluetoothLeMessage {
        private final static byte READ = 1;
        private final static byte WRITE = 2;
        private final static byte SET_NOTIFICATION = 3;

        private byte operation;

        private boolean enableNotification = false;

        private BluetoothGattCharacteristic characteristic;

        private UUID service;

        private UUID chr;

        private UUID descriptor;

        public byte[] dataToWrite;

        public BluetoothLeMessage() {

        }

        BluetoothLeMessage(byte op, BluetoothGattCharacteristic chr) {
            operation = op;
            characteristic = chr;
        }

        BluetoothLeMessage(UUID service, UUID chr, UUID descr, boolean enable) {
            operation = SET_NOTIFICATION;
            this.service = service;
            this.chr = chr;
            this.descriptor = descr;
            enableNotification = enable;
        }
    }

    /**
     * Once per tick: updates timer_counter and the state pair, runs the watchdog, reconnects if
     * needed, then reschedules itself.
     */
    private Runnable timedTask = new Runnable() {
        @Override
        public void run() {
            // While connected the counter stays at 1; once the link is lost it counts 2..10, then
            // 11 wraps to 0, so a periodic reconnect is attempted every 10 ticks (about 10.5 s).
            if (current_connection_state == BluetoothProfile.STATE_CONNECTED) timer_counter = 1;
            else {
                timer_counter++;
                if (timer_counter > 10) timer_counter = 0;
            }
            previous_connection_state = current_connection_state;
            current_connection_state = getConnectionState();

            // When the countdown reaches 0, the link is forced to count as disconnected and
            // timer_counter is set to 0, so the check below reconnects on this same tick; the
            // counter restarts at 32.
            if (notificationWatchdog >= 0) {
                notificationWatchdog--;
                if (notificationWatchdog == 0) {
                    timer_counter = 0;
                    notificationWatchdog = WD_PEDIOD;
                    current_connection_state = BluetoothProfile.STATE_DISCONNECTED;
                }
            }
            // reconnect periodically while disconnected, or right after the link was lost
            if (do_reconnect &&
                    (timer_counter == 0 ||
                            (current_connection_state != BluetoothProfile.STATE_CONNECTED &&
                                    previous_connection_state == BluetoothProfile.STATE_CONNECTED))) {

                if (current_connection_state != BluetoothProfile.STATE_CONNECTED &&
                        mBluetoothDeviceAddress != null) {
                    if (connectDevice(mBluetoothDeviceAddress))
                        Log.d(TAG, "Trying AutoReconnect");
                }
            }
            // Reschedules itself, so the loop runs until disconnectDevice or
            // enableReconnections(false) removes the pending callback.
            handler.postDelayed(timedTask, 1050);
        }
    };

    /**
     * The no-argument Handler binds to the calling thread's Looper, so timedTask runs on that
     * thread; a missing BluetoothManager leaves the adapter null and connection methods return
     * early.
     */
    public BTCommunication(Context context) {
        this.context = context;
        handler = new Handler();

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = null;
            Log.e(TAG, "Unable to initialize BluetoothManager.");
        }
    }

    public void setCallbacks(Callbacks callback) {
        this.callback = callback;
    }

    public void setautoconnect(boolean autoconnect)
    {
        this.autoconnect = autoconnect;
    }

    /**
     * Returns -1 without a manager or adapter and disconnected without a gatt; otherwise it asks
     * the manager for the GATT profile state of the device behind the current gatt.
     */
    public int getConnectionState() {
        if (bluetoothManager == null || bluetoothAdapter == null)
            return -1;
        BluetoothDevice dev;
        if (gatt == null)
            return BluetoothProfile.STATE_DISCONNECTED;
        dev = bluetoothAdapter.getRemoteDevice(
                gatt.getDevice().getAddress());
        return bluetoothManager.getConnectionState(dev, BluetoothProfile.GATT);
    }

    /**
     * Disconnects and closes the current gatt but leaves the field set; it returns false in every
     * case.
     */
    private boolean closeGatt() {
        try {
            if (gatt == null) return false;
            gatt.disconnect();
            gatt.close();
        } catch (NullPointerException | SecurityException ignored) {
        }
        return false;
    }

    /**
     * The address is stored before the adapter check, so a later reconnect attempt reuses it.
     */
    public boolean connectDevice(String address) {
        if (address == null) return false;
        mrssi = -120;
        mBluetoothDeviceAddress = address;
        if (bluetoothAdapter == null) return false;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) return false;
        closeGatt();
        // A new connectGatt is issued only when the state reported for the previous gatt is
        // disconnected; in every path after the device lookup, reconnection is enabled and true is
        // returned.
        if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED)
        {
            gatt = device.connectGatt(context, autoconnect, gattCallback);
        }
        enableReconnections(true);
        return true;
    }

    /**
     * Stops the timer and reconnects before closing, so the timer cannot open a new link right
     * after this call; queued requests are discarded.
     */
    public boolean disconnectDevice() {
        handler.removeCallbacks(timedTask);
        timedTaskStarted = false;
        do_reconnect = false;
        boolean result = closeGatt();
        queue.clear();
        return result;
    }

    /**
     * Returns false when services are not yet discovered, the link is down or going down, or the
     * service or characteristic is missing; true means the write was sent or queued.
     */
    public boolean writeChar(UUID svc, UUID chr, byte[] data) {
        if (!serviceDiscovered) return false;
        if (gatt != null) {
            int connectionState = getConnectionState();
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED ||
                    connectionState == BluetoothProfile.STATE_DISCONNECTING) {
                return false;
            }
            
            BluetoothGattService btService = gatt.getService(svc);
            if (btService == null) return false;
            BluetoothGattCharacteristic btCharacteristic =
                    btService.getCharacteristic(chr);
            if (btCharacteristic == null) return false;
            btCharacteristic.setValue(data);
            btCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            synchronized (writeLock) {
                BluetoothLeMessage message = new BluetoothLeMessage(BluetoothLeMessage.WRITE,
                        btCharacteristic);
                // The data is copied into the message, so the caller may reuse its array while the
                // write waits in the queue.
                message.dataToWrite = new byte[data.length];
                System.arraycopy(data, 0, message.dataToWrite, 0, data.length);

                // Empty queue means nothing is in flight: the message is added as head and sent
                // now; if the stack refuses it, the head is removed again so the queue does not
                // stall.
                if (queue.isEmpty()) {
                    queue.offer(message);
                    message.characteristic.setValue(message.dataToWrite);
                    if (!gatt.writeCharacteristic(message.characteristic)) {
                        queue.removeFirst();
                        return false;
                    }
                } else
                    queue.offer(message);

                return true;
            }
        }
        return false;
    }

    /**
     * Same checks and queueing as writeChar; a read started here completes in
     * onCharacteristicRead, which starts the next queued request.
     */
    public boolean readChar(UUID svc, UUID chr) {
        if (!serviceDiscovered) return false;
        if (gatt != null) {
            int connectionState = getConnectionState();
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED ||
                    connectionState == BluetoothProfile.STATE_DISCONNECTING) {
                return false;
            }

            BluetoothGattService btService = gatt.getService(svc);
            if (btService == null) return false;
            BluetoothGattCharacteristic btCharacteristic =
                    btService.getCharacteristic(chr);
            if (btCharacteristic == null) return false;

            synchronized (readLock) {
                BluetoothLeMessage message = new BluetoothLeMessage(BluetoothLeMessage.READ, btCharacteristic);

                if (queue.isEmpty()) {
                    queue.offer(message);
                    if (!gatt.readCharacteristic(message.characteristic)) {
                        queue.removeFirst();
                        return false;
                    }
                } else
                    queue.offer(message);

                return true;
            }
        }
        return false;
    }

    /**
     * The first UUID selects the service, the second the characteristic and the third its
     * descriptor; notifications are enabled locally, then the descriptor value is written to the
     * remote device.
     */
    private void setCharacteristicNotificationDirect(UUID mTimRXCHR, UUID mTimTXCHR,
                                                     UUID mCCCDDUUID, boolean enable) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        try {
            BluetoothGattService btBLEService = gatt.getService(mTimRXCHR);
            BluetoothGattCharacteristic btAlertLevelChar = btBLEService.getCharacteristic(mTimTXCHR);
            gatt.setCharacteristicNotification(btAlertLevelChar, enable);
            BluetoothGattDescriptor btDesc = btAlertLevelChar.getDescriptor(mCCCDDUUID);
            btDesc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(btDesc);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // A missing service, characteristic or descriptor throws here; dropping the head and
            // starting the next request keeps the queue moving, since no onDescriptorWrite will
            // arrive.
            processQueue(true);
        }
    }

    /**
     * Queued like reads and writes, because the descriptor write is a GATT operation that must not
     * overlap another one.
     */
    public void setCharacteristicNotification(UUID mTimRXCHR, UUID mTimTXCHR,
                                              UUID mCCCDDUUID, boolean enable) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        BluetoothLeMessage message = new BluetoothLeMessage(mTimRXCHR, mTimTXCHR, mCCCDDUUID, enable);

        if (queue.isEmpty()) {
            queue.offer(message);
            setCharacteristicNotificationDirect(message.service, message.chr, message.descriptor,
                    message.enableNotification);
        } else
            queue.offer(message);
    }

    /**
     * Turning on posts timedTask only once, guarded by timedTaskStarted; turning off cancels the
     * pending tick.
     */
    private void enableReconnections(boolean on) {
        do_reconnect = on;

        if (on) {
            if (!timedTaskStarted) {
                handler.post(timedTask);
                timedTaskStarted = true;
            }
        }
        else {
            handler.removeCallbacks(timedTask);
            timedTaskStarted = false;
        }
    }

    public String getDeviceAddress()
    {
        return(mBluetoothDeviceAddress);
    }

    /**
     * The RSSI request is asynchronous, so this returns the value from the previous reply, or -120
     * right after connectDevice.
     */
    public int readRemoteRssi()
    {
        if (gatt != null)
            gatt.readRemoteRssi();
        return(mrssi);
    }

    /**
     * Its result arrives in onServicesDiscovered, which sets serviceDiscovered and makes readChar
     * and writeChar usable.
     */
    public void discoverServices()
    {
        if (gatt != null)
        {
            gatt.discoverServices();
        }
    }

    public int queueSize() {
        return queue.size();
    }
    /**
     * With remove true the finished head is dropped first; the new head, if any, is then sent.
     */
    private void processQueue(boolean remove) {
        BluetoothLeMessage message;

        if (queue.isEmpty()) return;
        if (remove)
            queue.removeFirst();
        if (queue.isEmpty()) return;

        // The head is peeked, not polled, so it stays in the queue as the in-flight operation
        // until its callback removes it.
        message = queue.peek();

        switch (message.operation) {
            case BluetoothLeMessage.READ:
                gatt.readCharacteristic(message.characteristic);
                break;
            case BluetoothLeMessage.WRITE:
                message.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                message.characteristic.setValue(message.dataToWrite);
                gatt.writeCharacteristic(message.characteristic);
                break;
            case BluetoothLeMessage.SET_NOTIFICATION:
                setCharacteristicNotificationDirect(message.service, message.chr, message.descriptor,
                        message.enableNotification);
                break;
        }
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
// connection change and services discovered.
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Both a fresh connection and any non-connected state clear the queue, so requests left
        // from the previous link are never sent.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                queue.clear();
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED ||
                    newState == BluetoothProfile.STATE_DISCONNECTING ||
                    newState == BluetoothProfile.STATE_CONNECTING) {
                serviceDiscovered = false;
                queue.clear();
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "connection error : " + status);
            }

            if (callback != null)
                callback.onConnectionStateChange(gatt, status, newState);
        }

        // Callbacks.onServicesDiscovered is called only on success; a failed discovery leaves
        // reads and writes refused.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                serviceDiscovered = true;

                if (callback != null)
                    callback.onServicesDiscovered(gatt, status);
            }
        }

        // The read result is forwarded before the next queued request is started.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (callback != null)
                callback.onCharacteristicRead(gatt, characteristic, status);

            synchronized (readLock) {
                processQueue(true);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (callback != null)
                callback.onCharacteristicWrite(gatt, characteristic, status);

            synchronized (writeLock) {
                processQueue(true);
            }
        }

        // Each notification proves the link is alive, so the watchdog restarts its 32-tick
        // countdown.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (callback != null)
                callback.onCharacteristicChanged(gatt, characteristic);
            notificationWatchdog = WD_PEDIOD;
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
                status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
                status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS)    // enabled
            {
                notificationWatchdog = WD_PEDIOD;
            }

            // The queue is advanced only if its head is a notification request, since a descriptor
            // write started from this class always came from such a head.
            if (!queue.isEmpty() && queue.getFirst().operation == BluetoothLeMessage.SET_NOTIFICATION) {
                processQueue(true);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        // The value is cached for readRemoteRssi before being forwarded.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            mrssi = rssi;
            if (callback != null)
                callback.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };
}
