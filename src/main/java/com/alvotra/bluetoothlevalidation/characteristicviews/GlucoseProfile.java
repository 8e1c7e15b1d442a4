/*
 * Turns glucose service values into display text, with one list row per characteristic. The
 * constructor registers two local placeholder characteristics: a notified measurement and a
 * readable feature field. The inherited lookup and view methods use these placeholders.
 * handleValue routes each incoming characteristic by UUID to a parser, which builds a main string
 * and a detail string and passes both to the GattListener. updateView later reads the stored pair
 * back and writes it, with a label, into the holder set by the inherited getView.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;

import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.GattValueNames;
import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.R;
import com.alvotra.bluetoothlevalidation.GattListener;

import java.util.UUID;

public class GlucoseProfile extends ServiceProfile {
	private static final UUID serviceUuid = GattUuids.Services.GLUCOSE;
	private static final UUID concentrationUuid = GattUuids.Characteristics.GLUCOSE_MEASUREMENT;
	private static final UUID featuresUuid = GattUuids.Characteristics.GLUCOSE_FEATURE;
	/**
	 * Never changed, so every instance passes index 0 to the superclass.
	 */
	private static int profileIndex = 0;
	
	/**
	 * Masks 1 << 0 through 1 << 10, paired by position with featureNames, so both arrays must keep
	 * the same length and order.
	 */
	private static int[] featureMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
	
	private static String[] featureNames = {
		"Low Battery Detection",						
		"Sensor Malfunction Detection",					
		"Sample Size",							
		"Sensor Strip Insertion Error",
		"Sensor Strip Type Error",			
		"Sensor Result High Low Detection",				
		"Sensor Temperature High Low Detection",		
		"Sensor Read Interrupt Detection",				
		"General Device Fault",							
		"Time Fault",									
		"Multiple Bond"									
	};
	
	/**
	 * initCharacteristics must run before addCharacteristic, because the list that
	 * addCharacteristic fills starts as null.
	 */
	public GlucoseProfile(GattConnection listener){
		super(serviceUuid, profileIndex);
		setListener(listener);
		initCharacteristics();
		addCharacteristic(concentrationUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		addCharacteristic(featuresUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
	}
	
	/**
	 * The concentration is an SFLOAT at offset.
	 */
	private String formatConcentration(BluetoothGattCharacteristic characteristic, int offset){
		// Example: bytes 0x50 0xB0 give mantissa 0x050 = 80 and exponent 0xB = -5, so 80e-5, shown
		// as 8.0E-4 (mol/L).
		float concentration = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
		return concentration + " (mol/L)";
	}
	
	/**
	 * Sequence at 1, date at 3 through 9, then the concentration at 10, or at 12 after a time
	 * offset (flag bit 0). The status follows the concentration and its type and sample location
	 * byte when flag bit 3 is set. A value too short for these makes the getters return null,
	 * which fails when unboxed.
	 */
	private void sendConcentration(BluetoothGattCharacteristic characteristic, GattListener callback){
		int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		// Flags 0x01 give offset 12; flags 0x00 or 0x08 give offset 10.
		int offset = ((flags & 0x01) != 0) ? 12 : 10;
		String date = formatDate(characteristic, 3);
		String concentration = formatConcentration(characteristic, offset);
		String concentrationInfo = formatSerialNumber(characteristic);
		concentrationInfo += "\n" + date;
		// When flag bit 3 is clear, the detail still ends with a line break and an empty third
		// line.
		concentrationInfo += "\n" + (((flags & 0x08) != 0) ? formatStatus(characteristic, offset + 3) : "");
		callback.onValueDisplayed(characteristic, concentration, concentrationInfo);
	}
	
	/**
	 * Reads the little-endian UINT16 at offset 1, the sequence position in the layout noted above,
	 * and shows it with the prefix SN.
	 */
	private String formatSerialNumber(BluetoothGattCharacteristic characteristic){
		int serialNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
		return "SN: " + serialNumber;
	}
	
	private void sendFeatures(BluetoothGattCharacteristic characteristic, GattListener callback){
		String result="";
		// Set once a name has been appended, so line breaks go between names but never before the
		// first.
		boolean first=false;
		int index=0;
		// Only the low 11 bits have masks, so higher bits are ignored. Example: 0x0005 yields Low
		// Battery Detection and Sample Size on two lines.
		int features = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		for(int mask: featureMasks){
			// Each mask equals 1 << index, so the shift leaves 0 or 1.
			int maskedValue = (mask & features)>>index;
			if(maskedValue==1){
				if(first)
					result+="\n";
				result+=featureNames[index];
				first = true;
			}
			index++;
		}
		// The main text is a single space, and the whole feature list goes in the detail text.
		callback.onValueDisplayed(characteristic, " ", result);
	}
	
	private String formatStatus(BluetoothGattCharacteristic characteristic, int offset){
		int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
		return GattValueNames.glucoseStatus(flags);
	}
	@Override
	public void updateView(BluetoothGattCharacteristic characteristic) {
		UUID uuid = characteristic.getUuid();
		// An unknown UUID leaves the row unchanged.
		if(hasCharacteristic(uuid)){
			String[] values = getCharacteristicValues(uuid);	
			holder.mainText.setText(getLabel(uuid) + values[0]);
			holder.subText.setText(values[1]);
		}
	}

	@Override
	public void handleValue(BluetoothGattCharacteristic characteristic,
			GattListener callback) {
		if(characteristic == null || callback == null){
			return;
		}
		// The two checks are independent, and a UUID matching neither is ignored.
		if (characteristic.getUuid().equals(concentrationUuid)){
			sendConcentration(characteristic, callback);
		}
		if (characteristic.getUuid().equals(featuresUuid)){
			sendFeatures(characteristic, callback);
		}
	}
	
	@Override
	public void onStop() {

	}
	
	@Override
	public int getIconId() {
		return R.drawable.glucose;
	}
	/**
	 * Supplies the prefix for the main text in updateView; any other UUID yields Unknown.
	 */
	public String getLabel(UUID characteristicUuid){
		if(characteristicUuid.equals(concentrationUuid)){
			return "CONC: ";
		}
		else if(characteristicUuid.equals(featuresUuid)){
			return "FEATURES: ";
		}else{
			return "Unknown";
		}
	}
}
