/*
 * Connects, through its own GattConnection with itself as the listener, to the device in the
 * intent and lists the services that are discovered. Tapping a service that some profile handles
 * selects it and swaps the list to the characteristic adapter; back swaps it back, and from the
 * service list back disconnects and closes the screen. Every read or notified value is offered to
 * every profile on the UI thread, with this screen as the listener that the profiles report to.
 * onValueDisplayed hands the resulting text to the characteristic adapter, and each path loss
 * update redraws that list. Every callback that touches views first switches to the UI thread.
 */
package com.alvotra.bluetoothlevalidation;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.bluetoothlevalidation.characteristicviews.ServiceProfile;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The peripheral screen: it connects to the peripheral, lists its services and, for a service that
 * a profile handles, its characteristics with the values that the profile shows.
 */
public class PeripheralActivity extends Activity implements GattListener {

    /**
     * Key of the device extra that MainActivity sets.
     */
    public static final String EXTRA_DEVICE = "device";

    /**
     * Static, so profiles reach it through getChartContainer without a reference to the screen;
     * each onCreate replaces it with the newest screen's container.
     */
    private static FrameLayout chartContainer;

    private GattConnection controller;
    private ServiceAdapter serviceAdapter;
    private CharacteristicAdapter characteristicAdapter;
    private ListView list;
    private TextView status;

    /**
     * The area above the list where the profiles show their charts.
     */
    public static FrameLayout getChartContainer() {
        return chartContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peripheral);
        chartContainer = (FrameLayout) findViewById(R.id.chart_container);
        status = (TextView) findViewById(R.id.peripheral_status);
        list = (ListView) findViewById(R.id.peripheral_list);

        BluetoothDevice device = getIntent().getParcelableExtra(EXTRA_DEVICE);
        // A separate connection from the one MainActivity scans with.
        controller = new GattConnection(this, this);
        serviceAdapter = new ServiceAdapter(this, controller);
        characteristicAdapter = new CharacteristicAdapter(this, controller);
        list.setAdapter(serviceAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothGattService service = serviceAdapter.getService(position);
                // Only a service that some profile's UUID matches opens; a tap on any other row
                // does nothing.
                for (ServiceProfile profile : controller.getProfiles()) {
                    if (service.getUuid().equals(profile.getServiceUuid())) {
                        // selectService calls onCharacteristicsDiscovered straight away, so on the
                        // UI thread the characteristic rows are added before the adapter swap
                        // below.
                        controller.selectService(service);
                        list.setAdapter(characteristicAdapter);
                        return;
                    }
                }
            }
        });
        // The proximity row shows each new path loss.
        controller.addPathLossObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        characteristicAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Called last, so the listeners and the observer are in place before any callback can
        // arrive.
        controller.connect(device);
    }

    @Override
    public void onBackPressed() {
        if (list.getAdapter() == characteristicAdapter) {
            // Cleared so the next service starts with no rows; the connection stays open.
            characteristicAdapter.clear();
            list.setAdapter(serviceAdapter);
        } else {
            // Stops the RSSI loop and closes the GATT client before the screen ends.
            controller.disconnect();
            finish();
        }
    }

    /**
     * The hex string is ignored; each profile receives the characteristic and decides for itself
     * whether to handle it.
     */
    private void handleValue(final BluetoothGattCharacteristic characteristic) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ServiceProfile profile : controller.getProfiles()) {
                    profile.handleValue(characteristic, PeripheralActivity.this);
                }
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String value) {
        handleValue(bluetoothGattCharacteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String value) {
        handleValue(bluetoothGattCharacteristic);
    }

    @Override
    public void onCharacteristicsDiscovered(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, BluetoothGattService bluetoothGattService, final List<BluetoothGattCharacteristic> bluetoothGattCharacteristicArrayList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (BluetoothGattCharacteristic characteristic : bluetoothGattCharacteristicArrayList) {
                    // Adding a row also issues the read and subscription that the characteristic's
                    // properties call for.
                    characteristicAdapter.addCharacteristic(characteristic);
                }
                characteristicAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, final List<BluetoothGattService> bluetoothGattServices) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (BluetoothGattService service : bluetoothGattServices) {
                    // Repeats and the Tx Power service are dropped by the adapter.
                    serviceAdapter.addService(service);
                }
                serviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onConnectionStateChanged(BluetoothGatt peripheral, BluetoothDevice peripheralDevice, final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any state other than connected, connecting included, shows as disconnected.
                status.setText(state == BluetoothProfile.STATE_CONNECTED ? R.string.connected : R.string.disconnected);
            }
        });
    }

    /**
     * Nothing to do: the status text is already set by onConnectionStateChanged.
     */
    @Override
    public void onDisconnected(BluetoothGatt peripheral, BluetoothDevice peripheralDevice) {

    }

    @Override
    public void onValueDisplayed(final BluetoothGattCharacteristic characteristic, final String value, final String details) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                characteristicAdapter.dispatchValue(characteristic, value, details);
                characteristicAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onConnected(BluetoothGatt peripheral, BluetoothDevice peripheralDevice) {

    }

    /**
     * This screen's connection never scans, so this is never needed.
     */
    @Override
    public void onDeviceScanned(BluetoothDevice peripheral, int rssi, byte[] scanRecord) {

    }
}
