/*
 * Shows heart rate service values and plots the latest heart rate on a live chart. handleValue
 * parses either the measurement into currentValue and a bpm string, or the body sensor location
 * into a name, and hands the text to the GattListener. The measurement row has its own layout and
 * view type. Inflating that row attaches a chart view to the adapter's placeholder and starts a
 * task on the handler. Every second, the task appends currentValue to the chart and to a history
 * list. onStop removes the chart, clears the samples and cancels the task.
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

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.a.b_2;

public class HeartRateProfile extends ServiceProfile {
	private static final UUID serviceUuid = GattUuids.Services.HEART_RATE ;
	private static final UUID measurementUuid = GattUuids.Characteristics.HEART_RATE_MEASUREMENT;
	private static final UUID locationUuid = GattUuids.Characteristics.BODY_SENSOR_LOCATION;
	private static int profileIndex = 0;
	
	private HeartRateViewHolder heartRateHolder;
	private LayoutInflater inflater = null;
	
	private SensorChart chart = new SensorChart(SensorChart.ChartType.HR);
	private b_2 chartView;
	private FrameLayout container;
	
	/**
	 * Bound to the looper of the thread that builds the profile, so pollTask runs on that thread.
	 */
	private Handler handler = new Handler();
	private boolean polling=false;
	private int pollIntervalMs = 1000;
	/**
	 * Counts the points plotted while the window fills; it stops rising at 60.
	 */
	private int sampleCount = 0;
	/**
	 * Written by sendBpm and read by pollTask; 0 means no measurement has arrived yet, so nothing
	 * is plotted.
	 */
	private int currentValue = 0;
	/**
	 * Keeps every sampled value so the window can be replotted once it is full.
	 */
	private LinkedList<Integer> history = new LinkedList<Integer>();
	
	private Runnable pollTask = new Runnable(){
		// Makes the waiting toast appear at most once per profile instance.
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
							"Wait for the Heart Rate to be updated",
							Toast.LENGTH_SHORT).show();
				}
			}
			// Re-posts only while polling, so the first run after stopChart ends the cycle.
			if(polling)
				handler.postDelayed(pollTask, pollIntervalMs);
		}
	};
	

	
	public HeartRateProfile(GattConnection listener){
		super(serviceUuid, profileIndex);
		setListener(listener);
		initCharacteristics();
		addCharacteristic(measurementUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		addCharacteristic(locationUuid, 	BluetoothGattCharacteristic.PROPERTY_READ, 0);
	}
	
	@Override
	public int getViewTypeCount(){
		// Type 0 is the plain item and type 1 is the measurement row with its chart;
		// getItemViewType must return values below this count.
		return 2; 
	}
	
	private void sendBpm(BluetoothGattCharacteristic characteristic, GattListener callback){
		// The heart rate follows the flags byte at offset 1.
		int offset = 1;
		byte flags = characteristic.getValue()[0];
		// Flag bit 0 set means a UINT16 value, clear a UINT8 one: 0x00 0x48 and 0x01 0x48 0x00
		// both give 72.
		int format = (flags & 0x01) == 1 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
		// If the value is shorter than the format needs, getIntValue returns null and unboxing it
		// into currentValue throws.
		currentValue = characteristic.getIntValue(format, offset);
		callback.onValueDisplayed(characteristic, currentValue  + " (bpm)", "");
	}
	
	private void sendLocation(BluetoothGattCharacteristic characteristic, GattListener callback){
		// Maps the single location code at offset 0 to a name.
		String text=GattValueNames.bodySensorLocation(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
		callback.onValueDisplayed(characteristic, text, "");
	}

	private void addSample() {
		 // Plots x 1 to 60 first. After that, each tick drops the oldest history entry and replots
		 // the rest from x 0. On the 61st tick, 59 points are drawn at x 0 to 58, then the new
		 // value joins history.
		 if(sampleCount<60){
	            sampleCount++;
	            chart.addPoint(sampleCount, currentValue);
	        }else{
	            chart.reset();
	            try{
	                history.removeFirst();
	            }catch(NoSuchElementException ex){
	            	Log.e("HR Profile", "List empty");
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
			// inflater and container must already be set; getView assigns both just before this
			// call.
			chartView = chart.getView(inflater.getContext());
			container.addView(chartView);
			polling = true;
			// Runs the first tick at once on the caller's thread, and that tick schedules the next
			// one.
			pollTask.run();
		}
	}
	
	private void stopChart(){
		if (polling) {
            container.removeView(chartView);
            polling = false;
            // Resetting the count and history lets a later startChart begin a fresh window at x 1.
            sampleCount = 0;
            history.clear();
            chart.reset();
            chartView.d(); // refresh the chart view
            handler.removeCallbacks(pollTask);
        }
	}
	
	@Override
	public int getItemViewType(UUID uuid){
		// Only the measurement gets type 1, which makes getView use the chart layout.
		if(uuid.equals(measurementUuid))
			return 1;
		else return 0;
	}
	
	@Override
	public View getView(CharacteristicAdapter adapter, int position, View convertView){
		// A row is inflated only when convertView is null; a recycled view reuses its tagged
		// holder and does not touch the chart.
		if(convertView==null){
			if(inflater == null)
				inflater = adapter.getInflater();
			int listItemType = adapter.getItemViewType(position);
			
			heartRateHolder = new HeartRateViewHolder();
			
			if(listItemType == 0){
				convertView = inflater.inflate(R.layout.peripheral_list_characteristic_item, null);
				heartRateHolder.valueText = (TextView) convertView.findViewById(R.id.peripheral_list_main_characteristic);
				heartRateHolder.subText = (TextView)  convertView.findViewById(R.id.peripheral_list_characteristic_subval);
			}else{
				convertView = inflater.inflate(R.layout.hrs_characteristic_item, null);
				heartRateHolder.valueText = (TextView) convertView.findViewById(R.id.hrs_list_main_characteristic);
				heartRateHolder.subText = (TextView)  convertView.findViewById(R.id.hrs_list_characteristic_subval);
				// The chart goes into the adapter's placeholder, not into this row.
				container = adapter.getPlaceholder();
				// Guarded by polling, so inflating this row type again adds no second chart.
				startChart();				
			}
			
			convertView.setTag(heartRateHolder);
		}else{
			heartRateHolder = (HeartRateViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	private class HeartRateViewHolder{
		TextView valueText;
		TextView subText;
	}
	
	@Override
	public void updateView(BluetoothGattCharacteristic characteristic) {
		UUID uuid = characteristic.getUuid();
		// CharacteristicAdapter.getView calls this right after getView, so heartRateHolder is this
		// characteristic's own row.
		if(hasCharacteristic(uuid)){
			String[] values = getCharacteristicValues(uuid);
			heartRateHolder.valueText.setText(getLabel(uuid) + values[0]);
			heartRateHolder.subText.setText(values[1]);
		}
	}
	
	@Override
	public void onStop(){
		stopChart();
	}
	
	@Override
	public void handleValue(BluetoothGattCharacteristic characteristic, GattListener callback) {
		
		if(characteristic == null || callback == null){
			return;
		}
		
		// The two checks are independent, and other UUIDs are ignored.
		if (characteristic.getUuid().equals(measurementUuid)) {
			sendBpm(characteristic, callback);
		}

		if (characteristic.getUuid().equals(locationUuid)) {
			sendLocation(characteristic, callback);
		}
	}

	@Override
	public int getIconId() {
		return R.drawable.heart_rate;
	}
	
	public String getLabel(UUID characteristicUuid){
		if(characteristicUuid.equals(measurementUuid)){
			return "BPM: ";
		}else if(characteristicUuid.equals(locationUuid)){
			return "Location: ";
		}
		
		return "Unknown";
	}



}
