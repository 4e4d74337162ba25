/*
 * Wraps the Nordic BleManager so that callers reach characteristics of one peripheral by UUID.
 * When services are discovered, isRequiredServiceSupported caches the GATT handle and flattens the
 * characteristics of every service into charList. writeChar, readChar and setNotification look
 * characteristics up in that list and enqueue library requests. Their results are forwarded to the
 * AtomCallbacks given to setCallbacks, and are dropped while that field is null. queue_size counts
 * the reads and writes that have been enqueued but not yet finished. onServicesInvalidated clears
 * the cached state.
 */
package org.fe57.atomtag;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mitavio.scid.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.InvalidRequestCallback;
import no.nordicsemi.android.ble.callback.RssiCallback;
import no.nordicsemi.android.ble.data.Data;

public class NRF extends BleManager {
	private final static String LOG_TAG = NRF.class.getSimpleName();

	private AtomCallbacks callbacks;

	private BluetoothGatt gatt;
	private List<BluetoothGattCharacteristic> charList = new ArrayList<>();

	private int rssi = -120;
	private int queue_size = 0;

	public NRF( final Context context ) {
		super( context );
	}

	@NonNull
	@Override
	protected BleManagerGattCallback getGattCallback() {
		// Delayed tasks that the library schedules through this callback are posted to, and
		// removed from, a Handler on the main looper, so they run on the main thread.
		return new BleManagerGattCallback() {

			private final Handler bleHandler = new Handler(Looper.getMainLooper());

			@Override
			public void postDelayed(@NonNull Runnable runnable, long delay) {
				bleHandler.postDelayed(runnable, delay);
			}

			@Override
			public void removeCallbacks(@NonNull Runnable runnable) {
				bleHandler.removeCallbacks(runnable);
			}

			@Override
			protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
				return false;
			}

			@Override
			protected void onServicesInvalidated() {
				// empty
			}
		};
	}

	public void setCallbacks( AtomCallbacks callbacks ) {
		this.callbacks = callbacks;
		// One object is registered as both the connection observer and the bonding observer, so
		// AtomCallbacks has to implement both observer interfaces.
		setConnectionObserver( callbacks );
		setBondingObserver( callbacks );
	}

	@Override
	public void log( int priority, @NonNull String message ) {
		Log.d( "NRF BLE MANAGER", message );
	}

	/**
	 * Disconnects the cached GATT handle directly if there is one, then also enqueues the
	 * library's own disconnect request.
	 */
	public void low_level_disconnect() {
		if( gatt != null )
			gatt.disconnect();
		disconnect().enqueue();
	}

	@Override
	protected boolean isRequiredServiceSupported( final BluetoothGatt gatt ) {
		this.gatt = gatt;
		final List<BluetoothGattService> gattServices = gatt.getServices();
		Log.d( LOG_TAG, "Services list: " + gattServices.size() );

		// The list is cleared first so that a new discovery neither keeps characteristics from an
		// earlier connection nor adds them twice.
		charList.clear();

		for( BluetoothGattService gattService : gattServices ) {
			if( gattService == null )
				continue;

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			if( gattCharacteristics == null )
				continue;

			charList.addAll( gattCharacteristics );
		}

		// Returning false tells the library that the device is not supported.
		if( charList.size() == 0 ) {
			Log.d( LOG_TAG, "charlist empty" );
			return false;
		}

		return true;
	}

	@Override
	protected void onDeviceReady() {
		Log.d( LOG_TAG, "Device ready!" );
	}

	@Override
	protected void onServicesInvalidated() {
		gatt = null;
		// -120 is the same value the field starts with, so readers see that value until a new
		// reading arrives.
		rssi = -120;
		queue_size = 0;
		charList.clear();
		Log.d( LOG_TAG, "Services invalidated" );
	}

	/**
	 * The read is only enqueued here, and the method returns the cached value at once. The first
	 * call after connecting therefore returns -120, and the new reading shows up on a later call.
	 */
	public int readRemoteRssi() {
		readRssi().with( new RssiCallback() {
			@Override
			public void onRssiRead( BluetoothDevice bluetoothDevice, int i ) {
				rssi = i;
			}
		} ).enqueue();

		return rssi;
	}

	/**
	 * Linear scan of charList. If two services expose the same characteristic UUID, the first one
	 * found wins. Returns null when nothing matches or the list has been cleared.
	 */
	private BluetoothGattCharacteristic findByUUID( UUID char_uuid ) {
		for( BluetoothGattCharacteristic bluetoothGattCharacteristic : charList )
			if( bluetoothGattCharacteristic == null )
				continue;
			else if( char_uuid.equals( bluetoothGattCharacteristic.getUuid() ) )
				return bluetoothGattCharacteristic;

		return null;
	}

	/**
	 * The guard stops the counter going below zero, for example when onServicesInvalidated has
	 * reset it to 0 while a request was still pending and its callback fires later.
	 */
	private void queueTaskFinished() {
		if( queue_size > 0 )
			queue_size--;
	}

	/**
	 * Returns false if the characteristic is unknown or the link is not connected, and true once
	 * the write is enqueued, not once it is delivered. The counter is raised only after both
	 * checks pass. Each outcome, whether sent, failed or invalid, lowers it by one.
	 */
	public boolean writeChar( UUID _uuid, final byte[] data ) {
		Log.d( LOG_TAG, "w chartlist size = " + charList.size() );
		final BluetoothGattCharacteristic bluetoothGattCharacteristic = findByUUID( _uuid );
		if( bluetoothGattCharacteristic == null )
			return false;

		if( getConnectionState() != BluetoothProfile.STATE_CONNECTED )
			return false;

		queue_size++;
		// The write type comes from the characteristic itself, so with-response and
		// without-response writes both follow what the peripheral declares.
		writeCharacteristic( bluetoothGattCharacteristic, data, bluetoothGattCharacteristic.getWriteType() ).
				with( new DataSentCallback() {
					@Override
					public void onDataSent( BluetoothDevice bluetoothDevice, Data data ) {
						if( callbacks != null )
							callbacks.onCharacteristicWrite( bluetoothGattCharacteristic );

						queueTaskFinished();
					}
				} ).fail( new FailCallback() {
					@Override
					public void onRequestFailed( BluetoothDevice bluetoothDevice, int i ) {
						Log.d( LOG_TAG, "write failed, status = " + i );
						queueTaskFinished();
					}
				} ).invalid( new InvalidRequestCallback() {
					@Override
					public void onInvalidRequest() {
						queueTaskFinished();
					}
				} )
				.enqueue();

		return true;
	}

	/**
	 * Works the same way as writeChar: it checks the characteristic and the connection, raises the
	 * counter, and each outcome lowers it once. The read value goes to onCharacteristicRead.
	 */
	public boolean readChar( UUID _uuid ) {
		Log.d( LOG_TAG, "r chartlist size = " + charList.size() );
		final BluetoothGattCharacteristic bluetoothGattCharacteristic = findByUUID( _uuid );
		if( bluetoothGattCharacteristic == null )
			return false;

		if( getConnectionState() != BluetoothProfile.STATE_CONNECTED )
			return false;

		queue_size++;
		readCharacteristic( bluetoothGattCharacteristic ).with( new DataReceivedCallback() {
			@Override
			public void onDataReceived( BluetoothDevice bluetoothDevice, Data data ) {
				if( callbacks != null )
					callbacks.onCharacteristicRead( bluetoothGattCharacteristic, data );

				queueTaskFinished();
			}
		} ).fail( new FailCallback() {
			@Override
			public void onRequestFailed( BluetoothDevice bluetoothDevice, int i ) {
				Log.d( LOG_TAG, "read failed, status = " + i );
				queueTaskFinished();
			}
		} ).invalid( new InvalidRequestCallback() {
			@Override
			public void onInvalidRequest() {
				queueTaskFinished();
			}
		} ).enqueue();

		return true;
	}

	/**
	 * Unlike reads and writes, this checks neither the connection state nor the queue counter. The
	 * callback attached here is kept and fires for each incoming notification.
	 */
	public boolean setNotification( UUID _uuid ) {
		Log.d( LOG_TAG, "n chartlist size = " + charList.size() );
		final BluetoothGattCharacteristic bluetoothGattCharacteristic = findByUUID( _uuid );

		if( bluetoothGattCharacteristic == null )
			return false;

		enableNotifications( bluetoothGattCharacteristic ).enqueue();

		setNotificationCallback( bluetoothGattCharacteristic ).with( new DataReceivedCallback() {
			@Override
			public void onDataReceived( BluetoothDevice bluetoothDevice, Data data ) {
				if( callbacks != null )
					callbacks.onNotificationReceived( bluetoothGattCharacteristic, data );
			}
		} );

		return true;
	}

	public int getQueueSize() { return queue_size; }
}
