package org.fe57.atomtag;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.BondingObserver;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * Listener for an Atom device. It takes connection and bonding events from the inherited
 * observers, plus per-characteristic notification, read and write results.
 */
public interface AtomCallbacks extends ConnectionObserver, BondingObserver {
	/**
	 * Called when a data is received from the device, for example when a notification or indication
	 * is received.
	 *
	 * @param characteristic a characteristic that sends the data.
	 * @param data           the data from the device.
	 */
	void onNotificationReceived(@NonNull final BluetoothGattCharacteristic characteristic, @NonNull final Data data);

	/**
	 * Called when the value has been read.
	 *
	 * @param characteristic a characteristic that has been read.
	 * @param data           the data read from the device.
	 */
	void onCharacteristicRead(@NonNull final BluetoothGattCharacteristic characteristic, @NonNull final Data data);

	/**
	 * Called when the data has been written.
	 *
	 * @param characteristic a characteristic that has been written.
	 */
	void onCharacteristicWrite(@NonNull final BluetoothGattCharacteristic characteristic);
}
