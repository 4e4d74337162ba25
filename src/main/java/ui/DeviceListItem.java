/*
 * Plain mutable holder for one Bluetooth device row: signal strength, flags, battery, temperature,
 * label, the device itself and its connection type text, with deviceType starting at 0 and set
 * outside the constructor.
 */
package ui;

import android.bluetooth.BluetoothDevice;

public class DeviceListItem {
	public int rssi;
	public int flags;
	public int battery;
	public int temperature;
	public int label;
	public byte deviceType = 0;
	public BluetoothDevice bluetoothDevice;
	public String deviceTypeConnection;

	public DeviceListItem(int rssi, int flags, int battery, int temperature, int label, BluetoothDevice bluetoothDevice, String deviceTypeConnection) {
		this.rssi = rssi;
		this.flags = flags;
		this.battery = battery;
		this.temperature = temperature;
		this.label = label;
		this.bluetoothDevice = bluetoothDevice;
		this.deviceTypeConnection = deviceTypeConnection;
	}
}
