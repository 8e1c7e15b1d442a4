/*
 * Stand-in for a Bluetooth LE peripheral, which no machine here has. It plays, on Robolectric's
 * Bluetooth shadows, the peripheral of a plain-text description file (the README gives its
 * format): it answers the app's LE scan, reports the connection, offers the described services,
 * answers reads with the described bytes, keeps and prints each write and notifies each
 * subscribed characteristic with its bytes once a second of app time. It invents no value.
 */
package com.alvotra.bluetoothlevalidation.peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SimulatedPeripheral {

    public static final String SAMPLE = "stubs/peripheral/sample-peripheral.txt";
    private static final UUID CLIENT_CONFIG = sig("2902");

    private String name = "";
    private String address = "00:00:00:00:00:00";
    private int rssi;
    private byte[] advertisement = new byte[0];
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private final Map<BluetoothGattCharacteristic, byte[]> values = new LinkedHashMap<BluetoothGattCharacteristic, byte[]>();
    private final List<String> writes = new ArrayList<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /**
     * Reads a description: one entry a line, '#' starts a comment.
     */
    public static SimulatedPeripheral load(String path) throws IOException {
        SimulatedPeripheral peripheral = new SimulatedPeripheral();
        BluetoothGattService service = null;
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] words = line.trim().split("\\s+");
            String rest = line.trim().substring(words[0].length()).trim();
            switch (words[0]) {
                case "name": peripheral.name = rest; break;
                case "address": peripheral.address = rest; break;
                case "rssi": peripheral.rssi = Integer.parseInt(rest); break;
                case "advertisement": peripheral.advertisement = hex(words, 1); break;
                case "service":
                    service = new BluetoothGattService(uuid(words[1]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    peripheral.services.add(service);
                    break;
                case "characteristic":
                    int properties = properties(words[2]);
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(words[1]), properties,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    }
                    byte[] value = hex(words, 3);
                    c.setValue(value);
                    service.addCharacteristic(c);
                    peripheral.values.put(c, value);
                    break;
                default:
                    if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                        throw new IOException(path + ": unknown entry " + words[0]);
                    }
            }
        }
        return peripheral;
    }

    private static UUID sig(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID uuid(String text) {
        return (text.length() == 4) ? sig(text.toLowerCase()) : UUID.fromString(text);
    }

    private static int properties(String words) {
        int properties = 0;
        for (String word : words.split(",")) {
            switch (word) {
                case "read": properties |= BluetoothGattCharacteristic.PROPERTY_READ; break;
                case "write": properties |= BluetoothGattCharacteristic.PROPERTY_WRITE; break;
                case "write-no-response": properties |= BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE; break;
                case "notify": properties |= BluetoothGattCharacteristic.PROPERTY_NOTIFY; break;
                case "indicate": properties |= BluetoothGattCharacteristic.PROPERTY_INDICATE; break;
                default: throw new IllegalArgumentException("unknown property " + word);
            }
        }
        return properties;
    }

    private static byte[] hex(String[] words, int from) {
        String digits = String.join("", Arrays.copyOfRange(words, Math.min(from, words.length), words.length));
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }

    /**
     * Starts advertising, once a second, and waits for the app to connect.
     */
    public void start() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Every connection attempt succeeds here, because onConnect always reports the link as
        // connected; a real link can fail or time out, and this stub never reports either.
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        handler.post(new Runnable() {
            @Override
            public void run() {
                tick();
                handler.postDelayed(this, 1000);
            }
        });
    }

    private void onConnect(BluetoothGatt connection) {
        gatt = connection;
        final ShadowBluetoothGatt shadow = shadowOf(connection);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new WriteRecorder());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setRssi(rssi);
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(address);
            }
        });
    }

    private void tick() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Each tick gives every registered LE scan callback the same fixed RSSI and
            // advertisement bytes, whereas a real radio reports a measured RSSI that varies from
            // packet to packet.
            scan.onLeScan(device, rssi, advertisement);
        }
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        for (Map.Entry<BluetoothGattCharacteristic, byte[]> entry : values.entrySet()) {
            BluetoothGattDescriptor config = entry.getKey().getDescriptor(CLIENT_CONFIG);
            // Bits 0x01 (notify) and 0x02 (indicate) of the descriptor are treated alike: a real
            // peripheral waits for the client to confirm each indication, while this stub sends
            // the next value a second later with no confirmation.
            if (config != null && config.getValue() != null && (config.getValue()[0] & 0x03) != 0) {
                entry.getKey().setValue(entry.getValue());
                app.onCharacteristicChanged(gatt, entry.getKey(), entry.getValue());
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Every write so far, as "uuid: bytes".
     */
    public List<String> getWrites() {
        return writes;
    }

    /**
     * Passes each answer of the shadow on to the app, keeping the writes on the way.
     */
    private class WriteRecorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String write = c.getService().getUuid().toString().substring(4, 8) + "/"
                    + c.getUuid().toString().substring(4, 8) + ": " + hex(c.getValue());
            writes.add(write);
            System.out.println("peripheral: written " + write);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            app.onReadRemoteRssi(g, value, status);
        }
    }
}
