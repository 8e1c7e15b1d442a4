/*
 * Shows health thermometer measurements as Celsius text and plots them on a live chart.
 * handleValue hands temperature values to sendTemperature. That method reads the optional time
 * stamp and type according to the flags, converts the reading and records its whole-degree value
 * in currentValue. Inflating a row attaches a chart view to the adapter's placeholder and starts a
 * task on the handler. The task samples currentValue every second into the chart and a history
 * list. onStop detaches the chart and cancels the task.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotra.bluetoothlevalidation.CharacteristicAdapter;
import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.GattValueNames;
import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.R;
import com.alvotra.bluetoothlevalidation.GattListener;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.a.b_2;

public class ThermometerProfile extends ServiceProfile {
	
	private static final UUID serviceUuid = GattUuids.Services.HEALTH_THERMOMETER;
	private static final UUID temperatureUuid = GattUuids.Characteristics.TEMPERATURE_MEASUREMENT;
	private static int profileIndex = 0;
	
	// flag masks: Fahrenheit unit, time stamp present, type present
	private static int[] flagMasks = {1, 2, 4};
	
	private SensorChart chart = new SensorChart(SensorChart.ChartType.HT);
	private b_2 chartView;
	private FrameLayout container;
	
	private LayoutInflater inflater = null;
	

	private Handler handler = new Handler();
	private boolean polling=false;
	private int pollIntervalMs = 1000;
	private int sampleCount = 0;
	/**
	 * Holds whole Celsius degrees truncated from the last reading. pollTask treats 0 or below as
	 * no data, so such readings are never plotted.
	 */
	private int currentValue = 0;
	private LinkedList<Integer> history = new LinkedList<Integer>();
	
	private Runnable pollTask = new Runnable(){
		// Makes the waiting toast appear at most once per instance.
		private boolean warned = false;
		@Override
		public void run() {
			if (currentValue > 0) {
				addSample();
			} else {
				if (!warned) {
					warned = true;
					Toast.makeText(
							inflater.getContext(),
							"Wait for the Temperature to be updated",
							Toast.LENGTH_LONG).show();
				}
			}
			// Re-posts only while polling, so the cycle stops after stopChart.
			if(polling)
				handler.postDelayed(pollTask, pollIntervalMs);
		}
	};
	
	public ThermometerProfile(GattConnection listener){
		super(serviceUuid, profileIndex);
		setListener(listener);
		initCharacteristics();
		addCharacteristic(temperatureUuid, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
	}
	
	private String formatTemperature(BluetoothGattCharacteristic characteristic){
		String result;
		// "#0" rounds to whole degrees (half-even), while currentValue truncates: 36.6 shows as 37
		// but is plotted as 36.
		DecimalFormat df = new DecimalFormat("#0");
		int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		// Reads the four-byte FLOAT right after the flags byte; a shorter value makes
		// getFloatValue return null, and floatValue() then throws.
		double value = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 1).floatValue();
		int isFahrenheit = (flags & flagMasks[0])>>0;
		if(isFahrenheit==1){	
			// Example: 98.6 Fahrenheit gives (98.6 - 32) * 5/9 = 37.0.
			value=(float) ((value-32.0)*0.5555555555555556);  // this formula converts Fahrenheit to Celsius
		}
		// Stored here so pollTask plots the Celsius reading, not the raw one.
		currentValue = (int) value;
		result = df.format(value) + "\u2103";
		return result;
	}
	
	private String formatType(BluetoothGattCharacteristic characteristic, int offset){
		int typeCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
		return "Type: " + GattValueNames.temperatureType(typeCode);
	}
	
	private void sendTemperature(BluetoothGattCharacteristic characteristic, GattListener c){
		String timeTagValue="";
		String typeValue="Type: Unknown";
		String temperature;
		// Optional fields start after the one-byte flags and the four-byte temperature.
		int offset=5;
		int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		
		int timeStampAvailable = (flags & flagMasks[1])>>1;
		if(timeStampAvailable==1){
			timeTagValue = formatDate(characteristic, offset);
			// The seven-byte time stamp moves the type from offset 5 to 12.
			offset+=7;
		}
		int typeAvailable = (flags & flagMasks[2])>>2;
		// Without flag bit 2, the detail keeps Type: Unknown.
		if(typeAvailable==1)
			typeValue = formatType(characteristic,offset);
		// Besides returning the text, this call updates currentValue for the chart.
		temperature = formatTemperature(characteristic);
		
		// Without a time stamp, the second detail line is empty.
		String info = typeValue + "\n" + timeTagValue;
		c.onValueDisplayed(characteristic, temperature, info);
	}

	private void addSample() {
		 // Plots x 1 to 60 first. After that, each tick drops the oldest history entry and replots
		 // the rest from x 0, and the new value joins history after the replot.
		 if(sampleCount<60){
	            sampleCount++;
	            chart.addPoint(sampleCount, currentValue);
	        }else{
	            chart.reset();
	            try{
	                history.removeFirst();
	            }catch(NoSuchElementException ex){
	            	Log.e("HT Profile", "List empty");
	            }
	            
	            for(int i=0; i< history.size(); i++){
	                chart.addPoint(i, history.get(i));
	            }
	            
	        }
		history.add(currentValue);
		chartView.d(); // refresh the chart view
	}

	private void startChart(){
		if (!polling) {
			// Needs inflater and container, which getView sets just before calling this.
			chartView = chart.getView(inflater.getContext());
			container.addView(chartView);
			polling = true;
			// The first tick runs now on the caller's thread and schedules the rest.
			pollTask.run();
		}
	}
	
	private void stopChart(){
		if(polling){
			container.removeView(chartView);
			polling=false;
			sampleCount =0;
			history.clear();
			chart.reset();
	        chartView.d(); // refresh the chart view
	        handler.removeCallbacks(pollTask);
		}
	}
	@Override
	public View getView(CharacteristicAdapter adapter, int position, View convertView){
		if(convertView==null){
			if(inflater == null)
				inflater = adapter.getInflater();
			convertView = inflater.inflate(R.layout.peripheral_list_characteristic_item, null);
			holder = new ViewHolder();
			holder.mainText = (TextView) convertView.findViewById(R.id.peripheral_list_main_characteristic);
			holder.subText = (TextView)  convertView.findViewById(R.id.peripheral_list_characteristic_subval);
			// Every newly inflated row calls startChart, but the polling flag keeps it to one
			// chart.
			container = adapter.getPlaceholder();
			startChart();	
			convertView.setTag(holder);
		}else{
			holder = (ServiceProfile.ViewHolder) convertView.getTag();
		}
		return convertView;
	}
	@Override
	public void updateView(BluetoothGattCharacteristic characteristic) {
		UUID uuid = characteristic.getUuid();
		if(hasCharacteristic(uuid)){
			String[] values = getCharacteristicValues(uuid);
			holder.mainText.setText(getLabel(uuid) + values[0]);
			holder.subText.setText(values[1]);
		}
	}

	@Override
	public void handleValue(BluetoothGattCharacteristic characteristic, GattListener callback) {
		if(characteristic == null || callback == null){
			return;
		}
		// Other UUIDs are ignored.
		if (characteristic.getUuid().equals(temperatureUuid)){
			sendTemperature(characteristic, callback);
		}
	}
	
	@Override
	public void onStop() {
		stopChart();
	}
	
	@Override
	public int getIconId(){
		return R.drawable.thermo;
	}
	
	/**
	 * Only the temperature UUID has a label; anything else yields Unknown.
	 */
	public String getLabel(UUID characteristicUuid){
		if(characteristicUuid.equals(temperatureUuid)){
			return "TEMP: ";
		}else {
			return "Unknown";
		}
	}
}
