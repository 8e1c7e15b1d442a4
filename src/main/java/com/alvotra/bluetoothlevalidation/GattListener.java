/*
 * Declares the callbacks that report GATT results, connection changes, scan results and formatted
 * values, with read and changed values already passed as text. GattListenerAdapter gives every
 * method an empty body, so an implementer overrides only the callbacks it needs and any other
 * event is silently ignored.
 */
package com.alvotra.bluetoothlevalidation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Call back handling.
 * <p/>
 * It handles the asynchronous GATT operations performed on the associated peripheral.
 */
public interface GattListener {

    // operation(s) result handling
    void onCharacteristicChanged(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String value);

    /**
     * Like onCharacteristicChanged, it passes the device and the owning service along with the
     * characteristic, so a listener need not look them up.
     */
    void onCharacteristicRead(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String value);

    void onCharacteristicsDiscovered(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, List<BluetoothGattCharacteristic> bluetoothGattCharacteristicArrayList);

    void onServicesDiscovered(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, List<BluetoothGattService> bluetoothGattServices);

    void onConnectionStateChanged(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, int state);

    void onDisconnected(BluetoothGatt peripheral, BluetoothDevice peripheralDevice);

    /**
     * Profile views call this with a short value and longer details. The alert profile passes a
     * single space as the value and all of its text as details. The battery profile passes the
     * level with empty details. The blood pressure profile passes the MAP reading as the value and
     * the other readings as details.
     */
    void onValueDisplayed(BluetoothGattCharacteristic characteristic, String value, String details);

    void onConnected(BluetoothGatt peripheral, BluetoothDevice peripheralDevice);

    void onDeviceScanned(BluetoothDevice peripheral, int rssi, byte[] scanRecord);

    /**
     * Default implementation that does nothing.
     */
    class GattListenerAdapter implements GattListener {

        /**
         * Empty body: a subclass that does not override this method drops the event.
         */
        public void onCharacteristicChanged(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String value) {

        }

        public void onCharacteristicRead(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String value) {

        }

        public void onCharacteristicsDiscovered(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, List<BluetoothGattCharacteristic> bluetoothGattCharacteristicArrayList) {

        }

        public void onServicesDiscovered(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, List<BluetoothGattService> bluetoothGattServices) {

        }

        public void onConnectionStateChanged(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, int state) {

        }

        public void onDisconnected(BluetoothGatt peripheral, BluetoothDevice peripheralDevice) {

        }

        public void onValueDisplayed(BluetoothGattCharacteristic characteristic, String value, String details){

        }

        public void onConnected(BluetoothGatt peripheral, BluetoothDevice peripheralDevice){

        }

        @Override
        public void onDeviceScanned(BluetoothDevice peripheral, int rssi, byte[] scanRecord) {

        }
    }
}
