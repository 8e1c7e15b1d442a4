/*
 * Lists each peripheral that the scan finds, once, with its name (or a placeholder), its address
 * and the RSSI from the first sighting. The scan runs only while the screen is resumed and the
 * permissions for the running Android version are granted; onResume starts it again after the
 * permission prompt. A tap stops the scan and opens PeripheralActivity with the tapped device as a
 * Parcelable extra.
 */
package com.alvotra.bluetoothlevalidation;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The launcher screen: it scans for Bluetooth LE peripherals and lists each one found once. A tap
 * opens the peripheral.
 */
public class MainActivity extends Activity {

    /**
     * Used here only for scanning; the peripheral screen builds its own connection.
     */
    private GattConnection controller;
    /**
     * Kept in step with deviceAdapter, so row position N is devices.get(N).
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> deviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(deviceAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stopped before leaving the screen; onPause stops it too.
                controller.stopScan();
                Intent intent = new Intent(MainActivity.this, PeripheralActivity.class);
                intent.putExtra(PeripheralActivity.EXTRA_DEVICE, devices.get(position));
                startActivity(intent);
            }
        });

        controller = new GattConnection(this, new GattListener.GattListenerAdapter() {
            @Override
            public void onDeviceScanned(final BluetoothDevice peripheral, final int rssi, byte[] scanRecord) {
                // The list and adapter change only on the UI thread, which keeps the two in step.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A repeat sighting is ignored, so a row keeps the RSSI from its first
                        // sighting.
                        if (!devices.contains(peripheral)) {
                            String name = peripheral.getName();
                            devices.add(peripheral);
                            deviceAdapter.add(getString(R.string.device_row,
                                    (name != null) ? name : getString(R.string.unknown_device),
                                    peripheral.getAddress(), rssi));
                        }
                    }
                });
            }
        });

        // The result of the request is not handled here; onResume starts the scan once the
        // permissions are granted.
        if (Build.VERSION.SDK_INT >= 23 && !hasScanPermissions()) {
            requestPermissions(scanPermissions(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the permissions are granted, the screen comes back here and the scan starts.
        if (Build.VERSION.SDK_INT < 23 || hasScanPermissions()) {
            controller.startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.stopScan();
    }

    private static String[] scanPermissions() {
        // API 31 and later need the Bluetooth scan and connect permissions; earlier versions need
        // fine location.
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean hasScanPermissions() {
        for (String permission : scanPermissions()) {
            // A single missing permission gives false.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
