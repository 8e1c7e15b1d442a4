/*
 * Registers the Tx Power service's readable power-level characteristic and passes the decoded
 * level to the connection through setTxPower on each read of it. Display text comes from the
 * stored characteristic values, prefixed by getLabelPrefix.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;

import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.GattListener;

import java.util.UUID;

public class TxPowerView extends ServiceProfile {
	private static final UUID serviceUuid = GattUuids.Services.TX_POWER;
	private static final UUID characteristicUuid = GattUuids.Characteristics.TX_POWER_LEVEL;
	
	
	
	
	private static int viewType;
	public TxPowerView(GattConnection listener) {
		
		super(serviceUuid, viewType);
		
		setListener(listener);
		initCharacteristics();
		addCharacteristic(characteristicUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
		
	}
	
	private void handleTxPowerRead(BluetoothGattCharacteristic characteristic, 
		GattListener writer) {
		// Decoded as signed 8-bit, so a stored byte of 0xEC gives -20 rather than 236.
		int txPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8,0);
		
		
		GattConnection listener = getListener();
		// Without a connection the decoded value is dropped.
		if (listener != null) {
			listener.setTxPower(txPower);
		}
	}
	
	@Override
	public void updateView(BluetoothGattCharacteristic c) {
		
		UUID uuid = c.getUuid();
		if (hasCharacteristic(uuid)) {
		
			String[] values = getCharacteristicValues(uuid);
			
			holder.mainText.setText(getLabelPrefix(uuid) 
				+ values[0]);
			holder.subText.setText(values[1]);
		}
	}
	
	public String getLabelPrefix(UUID uuid) {
		String prefix = "Unknown";
		if (uuid.equals(characteristicUuid))
			prefix = "TXP: ";
		
		return prefix;
	}
	
	@Override
	public void handleValue(
		BluetoothGattCharacteristic characteristic, GattListener writer) {
		
		// Null arguments or any other characteristic are ignored without effect.
		if (characteristic != null && writer != null) {
			
			if (characteristic.getUuid().equals(characteristicUuid)) {
				
				handleTxPowerRead(characteristic, writer);
			}
			
		} 
		
	}
	
	 @Override
	 public int getIconId() {
		
		return 0;
		
	
	}
	 
	 @Override
	 public void onStop() {
			
		}

	
}
