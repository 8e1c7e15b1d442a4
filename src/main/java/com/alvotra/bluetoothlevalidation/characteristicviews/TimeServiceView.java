/*
 * Shows a Time service row whose single characteristic is the current time, which is readable and
 * notifying. handleValue sends matching reads to handleDateRead, which formats the value and
 * splits it on spaces into the shared parts array. It then reports the date and weekday through
 * the listener and keeps the time part for updateView. updateView fills the holder that getView
 * built with the stored values and, once a time part exists, the time text.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvotra.bluetoothlevalidation.CharacteristicAdapter;
import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.R;
import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.GattListener;

import java.util.StringTokenizer;
import java.util.UUID;

public class TimeServiceView extends ServiceProfile {
	private static final UUID serviceUuid  = GattUuids.Services.TIME;
	private static final UUID characteristicUuid = GattUuids.Characteristics.CURRENT_TIME;
	private static int viewType;
	
	private LayoutInflater inflater = null;
	
	/**
	 * Holds the date token at index 0 and the time token at index 1 from the latest read; entries
	 * persist across reads until overwritten.
	 */
	private String [] parts = {null, null};
	
	
	private class TimeViewHolder {
		
		TextView mainText;
		TextView subText;
		TextView timeText;
		
	} 
	 private TimeViewHolder timeHolder;
	
	public TimeServiceView(GattConnection listener) {
		super(serviceUuid, viewType);
		setListener(listener);
		initCharacteristics();		
		addCharacteristic(characteristicUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	}
	
	private void handleDateRead(BluetoothGattCharacteristic characteristic, 
		GattListener writer) {
		String date = formatDate(characteristic, 0);
		// The weekday comes from the uint8 at offset 7 of the value.
		String day = getDayName(characteristic, 7);
		
		// Split the formatted value into its date and time parts
		StringTokenizer tokenizer = new StringTokenizer(date, " ");
		// The formatted value must hold at most two space-separated tokens, since a third would
		// index past the two-slot array.
		int index = 0;
		
		while (tokenizer.hasMoreElements()){
			parts[index] = tokenizer.nextElement().toString();
			index++;
		}
		
		String text = "Date: " + parts[0] + "\n" +
			"Day of the week: " + day;
		
		writer.onValueDisplayed(characteristic, " ", text);
		
		
	}
	
	protected String getDayName(BluetoothGattCharacteristic characteristic, int offset) {
		String day = "Unknown";
		// Codes 1 to 7 map Monday to Sunday, and 0 or anything above 7 gives Unknown; for example,
		// a byte of 3 yields Wednesday.
		int dayCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,offset);
		
		switch(dayCode) {
		case 1:
			day = "Monday";
			break;
		case 2:
			day = "Tuesday";
			break;
		case 3:
			day = "Wednesday";
			break;
		case 4:
			day = "Thursday";
			break;
		case 5:
			day = "Friday";
			break;
		case 6:
			day = "Saturday";
			break;
		case 7:
			day="Sunday";
			break;
		default:
			day = "Unknown";
		}
		return day;
	}
	
	@Override
	public View getView(CharacteristicAdapter adapter, int position,
			View convertView) {
		
		 if (convertView == null) {
			 if (inflater == null) {
				 inflater = adapter.getInflater();
			 }
			 
			 convertView = inflater.inflate(R.layout.ts_characteristic_item, null);
			 timeHolder = new TimeViewHolder();
			 timeHolder.mainText = (TextView) convertView.findViewById(R.id.ts_list_main_characteristic);
			 timeHolder.subText = (TextView) convertView.findViewById(R.id.ts_list_characteristic_subval);
			 timeHolder.timeText = (TextView) convertView.findViewById(R.id.ts_time_string);
				 convertView.setTag(timeHolder);
				 
		 } else
			 timeHolder = (TimeViewHolder) convertView.getTag();
		 
		 return convertView;
	}
	
	@Override
	public void updateView(BluetoothGattCharacteristic c) {
		UUID uuid = c.getUuid();
		
		if (hasCharacteristic(uuid)) {
			String[] values = getCharacteristicValues(uuid);
			// Needs getView to have set timeHolder first; values supplies one string for each of
			// the two text lines.
			timeHolder.mainText.setText(getLabelPrefix(uuid) + values[0]);
			timeHolder.subText.setText(values[1]);
			
			// parts[1] stays null until a read yields a second token, and until then the time text
			// is left as it is.
			if (parts[1] != null) {
			timeHolder.timeText.setText(parts[1]);
			}
		}
	}
	
	public String getLabelPrefix(UUID uuid) {
		String prefix = "Unknown";
		if (uuid.equals(characteristicUuid))
			prefix = "CURRENT TIME: ";
		
		return prefix;
	}
	
	@Override
	public void handleValue(
		BluetoothGattCharacteristic characteristic, GattListener writer) {
		
		if (characteristic != null && writer != null) {
			if (characteristic.getUuid().equals(characteristicUuid)) {
				handleDateRead(characteristic, writer);
			}
		}
	}
	
	@Override
	public int getIconId() {
		
		return R.drawable.time_server;
	}

	@Override
	public void onStop() {
		
	}
	

}
