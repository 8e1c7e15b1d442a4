/*
 * Presents the immediate alert service as three buttons that write an alert level to the remote
 * device. The constructor registers one write-without-response placeholder characteristic. getView
 * inflates the row once per new view and binds each button to a click handler. Each handler writes
 * a one-byte level through the GattConnection and shows a toast. updateView fills in a fixed
 * explanation of the levels, and handleValue does nothing with incoming values.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotra.bluetoothlevalidation.CharacteristicAdapter;
import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.R;
import com.alvotra.bluetoothlevalidation.GattListener;

import java.util.UUID;

public class ImmediateAlertProfile extends ServiceProfile {
	private static final UUID alertServiceUuid = GattUuids.Services.IMMEDIATE_ALERT ;
	private static final UUID alertLevelUuid = GattUuids.Characteristics.ALERT_LEVEL ;
	private static int profileIndex = 0;
	
	/**
	 * Taken from the adapter on the first getView; the click handlers use its context for their
	 * toasts.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Points at the holder from the most recent getView call, which is the holder updateView
	 * writes into.
	 */
	private AlertViewHolder alertHolder;
	
	/**
	 * Passes the static profileIndex, which stays 0 in this class.
	 */
	public ImmediateAlertProfile(GattConnection listener){
		super(alertServiceUuid, profileIndex);
		setListener(listener);
		initCharacteristics();
		addCharacteristic(alertLevelUuid, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
	}
	
	
	@Override
	public void updateView(BluetoothGattCharacteristic characteristic) {
		UUID uuid = characteristic.getUuid();
		// The text never depends on the characteristic value; only the UUID check gates it.
		if(hasCharacteristic(uuid)){
			String description = 
				"\nIf the alert level is \"No Alert\", no alerting is done on the device." 		+ 
				"\nIf the alert level is \"Mild Alert\", the device alerts." 						+
				"\nIf the alert level is \"High Alert\", the device alerts in the strongest possible way.";
			alertHolder.description.setText(description);
		}
	}
	
	@Override
	public View getView(CharacteristicAdapter adapter, int position, View convertView){
		
		if(convertView==null){
			// Declared final so the click handlers can capture them. Handlers are set only here,
			// so a recycled view keeps the connection and characteristic of the position it was
			// inflated for.
			final GattConnection l = getListener();
			final BluetoothGattCharacteristic characteristic = adapter.getCharacteristic(position);
			if(inflater == null)
				inflater = adapter.getInflater();
			convertView = inflater.inflate(R.layout.fmt_characteristic_item, null);
			alertHolder = new AlertViewHolder();
			alertHolder.noAlertButton   = (Button) 	convertView.findViewById(R.id.char_level_no_btn);
			alertHolder.noAlertButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the single byte 0; the mild and high buttons send 1 and 2 the same
					// way.
					byte alertLevel=0;
					byte[] data = {alertLevel};
					l.writeCharacteristic(characteristic, data);
					Toast.makeText(inflater.getContext(), "Sending Alert to remote...", Toast.LENGTH_LONG).show();
				}
			});
			alertHolder.mildAlertButton = (Button)  convertView.findViewById(R.id.char_level_mild_btn);
			alertHolder.mildAlertButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					byte alertLevel=1;
					byte[] data = {alertLevel};
					l.writeCharacteristic(characteristic, data);
					Toast.makeText(inflater.getContext(), "Sending Alert to remote...", Toast.LENGTH_LONG).show();
				}
			});
			alertHolder.highAlertButton = (Button)  convertView.findViewById(R.id.char_level_high_btn);
			alertHolder.highAlertButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					byte alertLevel=2;
					byte[] data = {alertLevel};
					l.writeCharacteristic(characteristic, data);
					Toast.makeText(inflater.getContext(), "Sending Alert to remote...", Toast.LENGTH_LONG).show();
				}
			});
			// All three buttons are enabled whenever the row is first inflated.
			alertHolder.noAlertButton.setEnabled(true);
			alertHolder.mildAlertButton.setEnabled(true);
			alertHolder.highAlertButton.setEnabled(true);

			
			alertHolder.description  = (TextView) convertView.findViewById(R.id.fmt_characteristic_desc);
			convertView.setTag(alertHolder);
		}else {
			alertHolder = (AlertViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	@Override
	public void onStop() {
		
	}
	
	private class AlertViewHolder{
		Button noAlertButton;
		Button highAlertButton;
		Button mildAlertButton;
		TextView description;
		
	}

	


	/**
	 * Incoming values are ignored, because this row only writes.
	 */
	@Override
	public void handleValue(BluetoothGattCharacteristic characteristic,
			GattListener c) {
		
	}



	@Override
	public int getIconId() {
		return R.drawable.findme;
	}

}
