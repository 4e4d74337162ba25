/*
 * Contract for the BLE GATT link wrapper: a listener interface for link events, connection
 * control, queued characteristic reads and writes, notification setup, RSSI and queue size. Two
 * status constants are given for comparing with status values passed to the callbacks.
 */
package org.fe57.atomtag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public interface IBTCommunication
{
    int BLE_HCI_CONNECTION_TIMEOUT = 0x08;
    int GATT_ERROR = 0x0085;

    /**
     * Receives the link events; a read, write or RSSI result arrives here after the matching
     * request returns.
     */
    interface Callbacks
    {
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        void onServicesDiscovered(BluetoothGatt gatt, int status);
        void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
    }

    void setCallbacks(Callbacks callback);
    void setautoconnect(boolean autoconnect);

    int getConnectionState();
    boolean connectDevice(String address);
    boolean disconnectDevice();

    boolean writeChar(UUID svc, UUID chr, byte[] data);
    boolean readChar(UUID svc, UUID chr);

    /**
     * The arguments are the service UUID, characteristic UUID and descriptor UUID.
     */
    void setCharacteristicNotification(UUID mTimRXCHR, UUID mTimTXCHR, UUID mCCCDDUUID, boolean enable);
    String getDeviceAddress();
    int readRemoteRssi();
    void discoverServices();
    /**
     * Number of pending operations, including the one in flight.
     */
    int queueSize();
}
