/*
 * Serves as the base for a service's list entries. Each subclass keeps local placeholder
 * characteristics, one per row, that hold display text rather than device data. A subclass
 * constructor calls initCharacteristics and then addCharacteristic once per UUID.
 * setCharacteristicValue stores a main and a detail string joined by '|', and
 * getCharacteristicValues splits them back into a two-slot array for updateView. getView supplies
 * a default two-text row and stores its holder in a shared field, so updateView depends on the
 * latest getView call.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.TextView;

import com.alvotra.bluetoothlevalidation.CharacteristicAdapter;
import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.R;
import com.alvotra.bluetoothlevalidation.GattListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

public abstract class ServiceProfile {
	protected class ViewHolder{
		TextView mainText;
		TextView subText;
	}
	private UUID serviceUuid;
	private int index;
	private GattConnection listener;
	/**
	 * Reassigned on every getView call, so it refers to the last row built or recycled.
	 */
	protected ServiceProfile.ViewHolder holder;
	
	/**
	 * Null until initCharacteristics runs; addCharacteristic and the lookups need it set.
	 */
	private List<BluetoothGattCharacteristic> characteristics = null;
	
	
	public ServiceProfile(UUID serviceUuid, int index){
		this.serviceUuid=serviceUuid;
		setIndex(index);
		listener=null;
	}
	
	public abstract void updateView(BluetoothGattCharacteristic characteristic);
	
	public abstract void handleValue(BluetoothGattCharacteristic characteristic, GattListener callback);
	
	/**
	 * Subclasses with more than one row layout override this and getItemViewType, keeping every
	 * type below the count.
	 */
	public int getViewTypeCount(){
		return 1;
	}
	
	public abstract int getIconId();
	
	public int getItemViewType(UUID uuid){
		return 0;
	}
	
	public View getView(CharacteristicAdapter adapter, int position, View convertView){
		if(convertView==null){
			convertView = adapter.getInflater().inflate(R.layout.peripheral_list_characteristic_item, null);
			holder = new ViewHolder();
			holder.mainText = (TextView) convertView.findViewById(R.id.peripheral_list_main_characteristic);
			holder.subText  = (TextView) convertView.findViewById(R.id.peripheral_list_characteristic_subval);
			convertView.setTag(holder);
		}else{
			holder = (ServiceProfile.ViewHolder)convertView.getTag();
		}
		return convertView;
	}
	
	public abstract void onStop();
	
	/**
	 * Reads seven bytes from offset: a little-endian UINT16 year, then month, day, hour, minute
	 * and second as single bytes. The parts are formatted zero-padded.
	 */
	protected String formatDate(final BluetoothGattCharacteristic characteristic, int offset){
		int year = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16, offset); offset+=2;
		int month = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, offset); offset++;
		int day = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, offset); offset++;
		int hour = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, offset); offset++;
		int minute = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, offset); offset++;
		int second = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, offset); 
		return String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	}
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setListener(GattConnection listener) {
		this.listener = listener;
	}
	
	public void addCharacteristic(UUID characteristicUuid, int properties, int permissions){
		// properties and permissions only describe the placeholder; nothing is sent to a device
		// here.
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties, permissions);
		characteristics.add(characteristic);
		// A single space gives getCharacteristicValues one token, so a new row shows its label and
		// a space until a value is stored.
		characteristic.setValue(" ");
	}
	
	public void setCharacteristicValue(UUID characteristicUuid, String value, String appendValue){
		// A null value keeps the old text, while a null appendValue is stored as the text null.
		// Neither part may contain '|', because the read side splits on it into exactly two slots.
		if(value==null)
			return;
		// Every characteristic with this UUID is updated, so duplicates hold the same text.
		for(BluetoothGattCharacteristic c: characteristics){
			if(c.getUuid().equals(characteristicUuid)){
				c.setValue(value + "|" + appendValue);
		}
	}
		
}
	
	public boolean hasCharacteristic(UUID characteristicUuid){
		for(BluetoothGattCharacteristic c: characteristics){
			if(c.getUuid().equals(characteristicUuid)){
				return true;
			}
		}
		return false;
	}
	
	public String[] getCharacteristicValues(UUID characteristicUuid){
		// index 0 -> main value
		// index 1 -> sub value
		String[] values={"--",""};
		
		// StringTokenizer drops empty tokens: "72 (bpm)|" gives {"72 (bpm)", ""}, and "|x" puts x
		// in slot 0. An unregistered UUID returns {"--", ""}.
		for(BluetoothGattCharacteristic c: characteristics){
			if(c.getUuid().equals(characteristicUuid)){
				String stringValue = c.getStringValue(0);
				int index = 0;
				if(stringValue!=null){
					StringTokenizer tokenizer = new java.util.StringTokenizer(stringValue, "|");
					while(tokenizer.hasMoreElements()){
						values[index]=tokenizer.nextElement().toString();
						index++;
					}
				}
			}
		}
		
		return values;
	}
	
	/**
	 * Replaces the list, discarding any characteristics added before.
	 */
	public void initCharacteristics(){
		characteristics = new ArrayList<BluetoothGattCharacteristic>();
	}

	public UUID getServiceUuid() {
		return serviceUuid;
	}

	public GattConnection getListener() {
		return listener;
	}
	
}
