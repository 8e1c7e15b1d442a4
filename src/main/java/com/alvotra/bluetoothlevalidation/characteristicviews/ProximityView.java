/*
 * Presents a Proximity service row that lets the user set the peer's alert level by hand and also
 * drives it automatically from path loss. The connection pushes path-loss readings to
 * PathLossObserver once getView has registered it. Each reading is stored and run through
 * writeAlertLevel, which compares it with the seek-bar threshold and writes to the alert level
 * characteristic. The threshold, the latest reading and the alert state are fields shared by the
 * observer, the seek-bar listener and updateView, so a new reading and a released seek bar both
 * re-run the same comparison.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotra.bluetoothlevalidation.CharacteristicAdapter;
import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.R;
import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.GattListener;

import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class ProximityView extends ServiceProfile {
	
	private static final UUID serviceUuid = GattUuids.Services.PROXIMITY;
	private static final UUID characteristicUuid = GattUuids.Characteristics.ALERT_LEVEL;
	private LayoutInflater inflater = null;
	/**
	 * Records whether the last automatic write raised the alert, so the clearing write of 0 is
	 * sent once on the way down rather than for every reading under the threshold.
	 */
	private AlertState alertState = AlertState.NONE;
	private PathLossObserver observer;
	private static int viewType;
	
	 private PathLossViewHolder pathLossHolder;
	
	/**
	 * Path-loss limit taken from seek-bar progress; the check is a strict less-than, so a reading
	 * equal to it does not alert.
	 */
	protected int pathLossThreshold;
	private int pathLossValue;
	
	private enum AlertState {
		NONE, PATH_LOSS
	}
		
	
	public ProximityView(GattConnection listener) {
		
		super(serviceUuid, viewType);
		
		setListener(listener);
		
		initCharacteristics();
		
		addCharacteristic(characteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		
		observer = new PathLossObserver();
		
		
	}
		
	class PathLossObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			// Assumes the observable delivers an Integer; any other type fails this cast.
			pathLossValue = (Integer) data;
			writeAlertLevel();
		}
		
	}
	
	// Writes a high alert level when the path loss exceeds the threshold, and clears it once it no longer does.
	private void writeAlertLevel() {
		// Example with threshold 50: a reading of 63 writes 2 and sets PATH_LOSS, each later
		// reading above 50 writes 2 again, a drop to 40 writes 0 and resets to NONE, and a further
		// 30 writes nothing.
		GattConnection l = getListener();
		BluetoothGattCharacteristic c = l.getAlertLevelCharacteristic();
		
		// If the connection has no alert level characteristic, nothing is written and alertState
		// keeps its value.
		if (c != null) {
			final byte[] value = new byte[]{0};
			
			if (pathLossThreshold < pathLossValue) {
				value[0] = 2;
				
				l.writeCharacteristic(c, value);
				alertState = AlertState.PATH_LOSS;
			} else if (alertState != AlertState.NONE) {
				
				l.writeCharacteristic(c, value);
				alertState = AlertState.NONE;
				
			
			}
		}
	}
	
	@Override
	public View getView(final CharacteristicAdapter adapter, final int position, View convertView) {
		final GattConnection listener = getListener();
		
		 if (convertView == null) {
			 if (inflater == null) {
				 inflater = adapter.getInflater();
			 }
			 // The observer is registered only while a row is being inflated, so readings reach
			 // this view only after getView has built it.
			 listener.addPathLossObserver(observer);
			 convertView = inflater.inflate(R.layout.pr_characteristic_item, null);
			 
			 pathLossHolder = new PathLossViewHolder();
			 pathLossHolder.noButton = (Button) convertView.findViewById(R.id.pr_char_level_no_btn);
			 pathLossHolder.noButton.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 // Each button writes a fixed level of 0, 1 or 2 to the characteristic at this
					 // row's position, apart from the threshold logic and without touching
					 // alertState.
					 BluetoothGattCharacteristic c = adapter.getCharacteristic(position);
					 final byte[] value = new byte[]{0};
					 	
					 listener.writeCharacteristic(c, value);
					 Toast.makeText(inflater.getContext(), "Setting Alert level...", Toast.LENGTH_LONG).show();
				 }
			 });
			 
			 pathLossHolder.mildButton = (Button) convertView.findViewById(R.id.pr_char_level_mild_btn);
			 pathLossHolder.mildButton.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 BluetoothGattCharacteristic c = adapter.getCharacteristic(position);
					 final byte[] value = new byte[]{1};
					 listener.writeCharacteristic(c, value);
					 Toast.makeText(inflater.getContext(), "Setting Alert level...", Toast.LENGTH_LONG).show();
				 }
			 });
			 
			 pathLossHolder.highButton = (Button) convertView.findViewById(R.id.pr_char_level_high_btn);
			 pathLossHolder.highButton.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 BluetoothGattCharacteristic c = adapter.getCharacteristic(position);
					 final byte[] value = new byte[]{2};
					 listener.writeCharacteristic(c, value);
					 Toast.makeText(inflater.getContext(), "Setting Alert level...", Toast.LENGTH_LONG).show();
				 }
			 });
			 pathLossHolder.noButton.setEnabled(true);
			 pathLossHolder.mildButton.setEnabled(true);
			 pathLossHolder.highButton.setEnabled(true);
			 
			 pathLossHolder.descriptionView = (TextView) convertView.findViewById(R.id.pr_characteristic_desc);
			 pathLossHolder.descriptionView.setText("\nThe Proximity profile defines the behavior when a device moves away from a peer device so that the connection is dropped.");
			 
			 pathLossHolder.pathLossView = (TextView) convertView.findViewById(R.id.pr_characteristic_pathLoss);
			 pathLossHolder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
			 pathLossHolder.valueView = (TextView) convertView.findViewById(R.id.sbTextView);
			 pathLossHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				// On release, re-checks the current reading against the new threshold and
				// refreshes the list so updateView shows it.
				public void onStopTrackingTouch(SeekBar seekBar) {
					writeAlertLevel();
					adapter.notifyDataSetChanged();
					
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					pathLossThreshold = progress;
					
				}
			});
			 // Starting threshold; the listener above copies it into pathLossThreshold when this
			 // changes the bar's progress.
			 pathLossHolder.seekBar.setProgress(50);
			 
			 
			 
			 convertView.setTag(pathLossHolder);
		 } else
			 pathLossHolder = (PathLossViewHolder) convertView.getTag();
		 
		 return convertView;		

	}
	
	@Override
	public void updateView(BluetoothGattCharacteristic c) {
		UUID uuid = c.getUuid();
		
	    // getView must have run first, or pathLossHolder is null.
	    int progress = pathLossHolder.seekBar.getProgress();
		if (hasCharacteristic(uuid)) {
			
			String textToDisplay = "";
			// A reading of 0, which includes the field's value before any reading arrives, is
			// shown as N/A.
			if(pathLossValue==0){
				textToDisplay += "\nPath Loss value: "+ "N/A" +"\n";
			} else{
				textToDisplay += "\nPath Loss value: "+pathLossValue+"\n";
			}
			
		
			textToDisplay += "\nWhen the Path Loss exceeds the given threshold the peer device should alert.";
			
			pathLossHolder.pathLossView.setText(textToDisplay);
			
			pathLossHolder.valueView.setText(Integer.toString(progress));
			
		}

	
}
	
	private class PathLossViewHolder {
		TextView descriptionView;
		SeekBar seekBar;
		TextView pathLossView;
		TextView valueView;
		
		
		Button noButton ;
		Button mildButton;
		Button highButton ;
		
	} 
	
		
	/**
	 * Does nothing; path loss reaches this view through PathLossObserver, not through
	 * characteristic values.
	 */
	@Override
	public void handleValue(BluetoothGattCharacteristic characteristic, GattListener writer) {
		
	}

	@Override
	public int getIconId() {
		
		return R.drawable.proximity;
		}
	
	@Override
	public void onStop() {
		
	}
	
}
