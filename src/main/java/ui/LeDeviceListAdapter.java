/*
 * Backs a list view of Bluetooth LE devices, keyed by the device address string. Callers change
 * the list through addDevice, upsertDevice, removeDevice and clear, and each change that alters
 * the list triggers a redraw. getView renders one DeviceListItem per row, reusing row views
 * through a ViewHolder kept in the view's tag.
 */
package ui;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitavio.scid.R;

import custom_views.AntennaView;
import custom_views.BatteryView;

import java.util.ArrayList;

public class LeDeviceListAdapter extends BaseAdapter {
    
    private final static String TAG = LeDeviceListAdapter.class.getSimpleName();

    /**
     * Rows appear in insertion order; addDevice and upsertDevice keep at most one entry per
     * address.
     */
    private ArrayList<DeviceListItem> items;

    public LeDeviceListAdapter() {
        super();
        items = new ArrayList<DeviceListItem>();
    }

    /**
     * A linear scan comparing address strings; existing entries are not changed.
     */
    public boolean containsDevice (BluetoothDevice device) {
        for (int i = 0; i < items.size(); i++) {
            DeviceListItem existingDevice = items.get(i);            
            if (existingDevice.bluetoothDevice.getAddress().equals(device.getAddress())) 
                return true;
        }
        return false;
    }

    /**
     * The first entry for an address wins: a later item with the same address is dropped without a
     * redraw, so fresh readings need upsertDevice.
     */
    public void addDevice(DeviceListItem device) {
        if (device.bluetoothDevice.getAddress() == null) return;
        for (int i = 0; i < items.size(); i++) {
            DeviceListItem existingDevice = items.get(i);            
            if (existingDevice.bluetoothDevice.getAddress().equals(device.bluetoothDevice.getAddress())) 
                return;
        }
        items.add(device);
        notifyDataSetChanged();
    }

    // Adds the device if absent, replaces it (and refreshes the list) if present.
    public void upsertDevice(DeviceListItem device) {
        // Replacing in place keeps the row at its position, so updated readings do not make rows
        // jump.
        if (device.bluetoothDevice == null || device.bluetoothDevice.getAddress() == null) return;
        String address = device.bluetoothDevice.getAddress();
        for (int i = 0; i < items.size(); i++) {
            DeviceListItem existingDevice = items.get(i);
            if (address.equals(existingDevice.bluetoothDevice.getAddress())) {
                items.set(i, device);
                notifyDataSetChanged();
                return;
            }
        }
        items.add(device);
        notifyDataSetChanged();
    }

    public void removeDevice(BluetoothDevice bluetoothDevice) {
        // Only the first entry with a matching address is removed, and nothing is redrawn when
        // none matches.
        if (bluetoothDevice == null || bluetoothDevice.getAddress() == null) return;
        String address = bluetoothDevice.getAddress();
        for (int i = 0; i < items.size(); i++) {
            DeviceListItem existingDevice = items.get(i);
            if (address.equals(existingDevice.bluetoothDevice.getAddress())) {
                items.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DeviceListItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift for later rows whenever an earlier row is removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row view is inflated only when no recycled one is supplied; otherwise the cached
        // holder avoids repeated findViewById calls.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.listitem_device, null);
                    
            viewHolder = new ViewHolder();
            viewHolder.deviceBatteryView     = (BatteryView)  view.findViewById(R.id.device_battery_area);
            viewHolder.deviceAntennaView     = (AntennaView)  view.findViewById(R.id.device_antenna_area);
            viewHolder.deviceAddress         = (TextView) view.findViewById(R.id.device_address);
            viewHolder.deviceName            = (TextView) view.findViewById(R.id.device_name);
            viewHolder.deviceTemperature     = (TextView) view.findViewById(R.id.device_temperature);
            view.setTag(viewHolder);
        } else 
            viewHolder = (ViewHolder) view.getTag();

        // Every widget is set on each call, because a recycled view still shows the previous row's
        // name, visibility and text.
        DeviceListItem deviceListItem = items.get(i);
        
        final String deviceName = deviceListItem.bluetoothDevice.getName();
        final String deviceAddress = deviceListItem.bluetoothDevice.getAddress();
        // Name falls back in order: the device name if non-empty, then a fixed label for the
        // all-zero address, then the new-device string.
        if (deviceName != null && deviceName.length() > 0)
            viewHolder.deviceName.setText(deviceName);
            else if (deviceAddress.equals("00:00:00:00:00:00"))
                viewHolder.deviceName.setText("AtomSpectra App");
            else viewHolder.deviceName.setText(R.string.new_device);
        
        // A battery value of 0 or less hides the indicator; INVISIBLE keeps its space so row
        // layout stays the same.
        if (deviceListItem.battery > 0) {
            viewHolder.deviceBatteryView.setVisibility(View.VISIBLE);
            viewHolder.deviceBatteryView.showBattery(deviceListItem.battery, false);
        } else viewHolder.deviceBatteryView.setVisibility(View.INVISIBLE);
        
        // Temperatures below -60 are hidden; -60 itself is shown, for example as "-60" followed by
        // the unit sign.
        if (deviceListItem.temperature < -60) {
            viewHolder.deviceTemperature.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.deviceTemperature.setVisibility(View.VISIBLE);
            viewHolder.deviceTemperature.setText(deviceListItem.temperature + "\u2103");
        }


        
        // The all-zero address gets an app icon instead of an RSSI antenna and shows
        // deviceTypeConnection in place of the address text.
        if (deviceAddress.equals("00:00:00:00:00:00"))
            viewHolder.deviceAntennaView.showAtomSpectraAppIcon();
        else
            viewHolder.deviceAntennaView.showAntenna(deviceListItem.rssi, true);
       
        if (deviceAddress.equals("00:00:00:00:00:00"))
            viewHolder.deviceAddress.setText(deviceListItem.deviceTypeConnection);
        else
            viewHolder.deviceAddress.setText("IEEE address: " + deviceAddress);


        return view;
    }
   
    /**
     * Caches the row's child views so rebinding a recycled row costs no view lookups.
     */
    private static class ViewHolder {

        TextView deviceName;
        TextView deviceAddress;
        TextView deviceTemperature;
        BatteryView deviceBatteryView;
        AntennaView deviceAntennaView;
    }
    
}
