/*
 * Runs one Bluetooth LE central session for the screens: it scans, connects to a single peripheral
 * and forwards each GATT event to its GattListener, with values shown as uppercase hex. A
 * successful connection starts service discovery and a main-looper timer that reads the RSSI every
 * second until disconnect. Each RSSI reading becomes a path loss (txPower minus RSSI) that is
 * published to the observers. After discovery, the Tx Power Level is read if the peripheral has
 * that service, and the profiles built in the constructor hand the result back through setTxPower.
 * The read, write and subscribe methods all use gatt, so they need connect to have been called and
 * disconnect not yet called.
 */
package com.alvotra.bluetoothlevalidation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvotra.bluetoothlevalidation.characteristicviews.AlertView;
import com.alvotra.bluetoothlevalidation.characteristicviews.BatteryView;
import com.alvotra.bluetoothlevalidation.characteristicviews.BloodPressureView;
import com.alvotra.bluetoothlevalidation.characteristicviews.GlucoseProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.HeartRateProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.ImmediateAlertProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.ProximityView;
import com.alvotra.bluetoothlevalidation.characteristicviews.ServiceProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.ThermometerProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.TimeServiceView;
import com.alvotra.bluetoothlevalidation.characteristicviews.TxPowerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The controller between the Bluetooth stack and the screens: it scans, connects to one
 * peripheral, performs the GATT operations that the profiles ask for and reports every result to
 * its GattListener.
 */
public class GattConnection {

    /**
     * Delay between RSSI reads; the first read also comes one interval after the connection.
     */
    private static final int rssiIntervalMs = 1000;

    private Context context;
    private GattListener listener;
    private BluetoothAdapter adapter;
    /**
     * Null before connect and after disconnect.
     */
    private BluetoothGatt gatt;
    /**
     * The peripheral given to connect; it is passed to every listener callback next to the GATT
     * handle.
     */
    private BluetoothDevice device;
    /**
     * Set only by selectService.
     */
    private BluetoothGattService selectedService;
    /**
     * Filled once in the constructor; its order is the order in which PeripheralActivity offers
     * each value to the profiles.
     */
    private ArrayList<ServiceProfile> profiles = new ArrayList<ServiceProfile>();
    /**
     * Bound to the main looper, so rssiTask runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tx Power level of the peripheral, 0 until its Tx Power service was read.
     */
    private int txPower;

    /**
     * Observable only notifies after setChanged, so this override calls it every time; that way
     * each reading reaches the observers, even one equal to the last.
     */
    private Observable pathLoss = new Observable() {
        @Override
        public void notifyObservers(Object value) {
            setChanged();
            super.notifyObservers(value);
        }
    };

    /**
     * Each advertisement is forwarded as it comes; filtering repeats is left to the listener.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice peripheral, int rssi, byte[] scanRecord) {
            listener.onDeviceScanned(peripheral, rssi, scanRecord);
        }
    };

    /**
     * Reads the RSSI once a second while connected; onReadRemoteRssi turns it into the path loss.
     */
    private Runnable rssiTask = new Runnable() {
        @Override
        public void run() {
            // The answer arrives in onReadRemoteRssi.
            gatt.readRemoteRssi();
            // Reposting itself keeps the loop going until removeCallbacks stops it.
            handler.postDelayed(this, rssiIntervalMs);
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt peripheral, int status, int newState) {
            // The generic state report comes first, then the connected or disconnected callback.
            listener.onConnectionStateChanged(peripheral, device, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onConnected(peripheral, device);
                peripheral.discoverServices();
                // The RSSI loop starts one interval after the connection.
                handler.postDelayed(rssiTask, rssiIntervalMs);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Stopping the loop before reporting means no further RSSI read is queued once the
                // peripheral is gone.
                handler.removeCallbacks(rssiTask);
                listener.onDisconnected(peripheral, device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt peripheral, int status) {
            // The listener gets the full list, Tx Power included.
            listener.onServicesDiscovered(peripheral, device, peripheral.getServices());
            BluetoothGattService txPowerService = peripheral.getService(GattUuids.Services.TX_POWER);
            if (txPowerService != null) {
                // The value comes back through TxPowerView, which calls setTxPower.
                readCharacteristic(txPowerService.getCharacteristic(GattUuids.Characteristics.TX_POWER_LEVEL));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt peripheral, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so the listener never hears of them.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // For example, a value of {0x01, 0xAB} is passed as "01 AB".
                listener.onCharacteristicRead(peripheral, device, characteristic.getService(), characteristic, toHex(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt peripheral, BluetoothGattCharacteristic characteristic) {
            listener.onCharacteristicChanged(peripheral, device, characteristic.getService(), characteristic, toHex(characteristic.getValue()));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt peripheral, int rssi, int status) {
            // Autoboxed to an Integer. For example, a txPower of -8 and an RSSI of -60 give 52;
            // before the Tx Power level is read txPower is 0, so the same RSSI gives 60.
            pathLoss.notifyObservers(txPower - rssi);
        }
    };

    public GattConnection(Context context, GattListener listener) {
        this.context = context;
        this.listener = listener;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Each profile gets this connection, so it can issue reads, writes and subscriptions and
        // report the Tx Power.
        profiles.add(new AlertView(this));
        profiles.add(new BatteryView(this));
        profiles.add(new BloodPressureView(this));
        profiles.add(new GlucoseProfile(this));
        profiles.add(new HeartRateProfile(this));
        profiles.add(new ImmediateAlertProfile(this));
        profiles.add(new ProximityView(this));
        profiles.add(new ThermometerProfile(this));
        profiles.add(new TimeServiceView(this));
        profiles.add(new TxPowerView(this));
    }

    public void startScan() {
        adapter.startLeScan(scanCallback);
    }

    public void stopScan() {
        adapter.stopLeScan(scanCallback);
    }

    public void connect(BluetoothDevice peripheral) {
        device = peripheral;
        // autoConnect false asks for a direct connection attempt.
        gatt = peripheral.connectGatt(context, false, gattCallback);
    }

    /**
     * Ends and closes the connection.
     */
    public void disconnect() {
        // Removed even when gatt is null, so no queued RSSI read outlives the session.
        handler.removeCallbacks(rssiTask);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // From here on getAlertLevelCharacteristic returns null, and the other GATT methods
            // need a new connect.
            gatt = null;
        }
    }

    public List<ServiceProfile> getProfiles() {
        return profiles;
    }

    public BluetoothGattService getSelectedService() {
        return selectedService;
    }

    /**
     * Makes the service the selected one and hands its characteristics to the listener.
     */
    public void selectService(BluetoothGattService service) {
        selectedService = service;
        listener.onCharacteristicsDiscovered(gatt, device, service, service.getCharacteristics());
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        gatt.readCharacteristic(characteristic);
    }

    /**
     * Turns notifications or indications on or off, as the characteristic's properties call for,
     * locally and in its Client Characteristic Configuration descriptor.
     */
    public void enableNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        // This only routes notifications to the callback; the peripheral starts sending once the
        // descriptor below is written.
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor config = characteristic.getDescriptor(GattUuids.CLIENT_CHARACTERISTIC_CONFIG);
        if (config != null) {
            if (!enable) {
                config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            // Without a configuration descriptor only the local setting changes.
            gatt.writeDescriptor(config);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is stored on the characteristic, then written with that characteristic's own
        // write type.
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    /**
     * The observer gets each path loss (Tx Power less RSSI) as an Integer.
     */
    public void addPathLossObserver(Observer observer) {
        pathLoss.addObserver(observer);
    }

    /**
     * The Alert Level characteristic of the peripheral's Immediate Alert service, or null.
     */
    public BluetoothGattCharacteristic getAlertLevelCharacteristic() {
        // Each step is null-guarded, so the result is null when there is no connection, no service
        // or no characteristic.
        BluetoothGattService service = (gatt != null) ? gatt.getService(GattUuids.Services.IMMEDIATE_ALERT) : null;
        return (service != null) ? service.getCharacteristic(GattUuids.Characteristics.ALERT_LEVEL) : null;
    }

    private static String toHex(byte[] value) {
        StringBuilder text = new StringBuilder();
        // An empty array gives an empty string.
        for (byte b : value) {
            if (text.length() > 0) text.append(' ');
            // %02X renders a negative byte as its two unsigned digits; for example, -8 becomes
            // "F8".
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
