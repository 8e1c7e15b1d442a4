/*
 * Checks, under Robolectric, the rules that the adapters and profiles follow. A GattConnection
 * subclass records the calls they make instead of touching Bluetooth. The tests cover which
 * property bits lead to a read or a subscription, that a service is listed once and Tx Power not
 * at all, and that the Tx Power level is read as a signed byte.
 */
package com.alvotra.bluetoothlevalidation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.alvotra.bluetoothlevalidation.characteristicviews.ServiceProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.TxPowerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The rules of the adapters and the controller that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest {

    /**
     * Shared by all three overrides, in call order.
     */
    private final List<String> calls = new ArrayList<String>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The overrides replace the Bluetooth calls, so no connection is ever needed.
     */
    private final GattConnection controller = new GattConnection(activity, new GattListener.GattListenerAdapter()) {
        @Override
        public void enableNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
            calls.add("subscribe");
        }

        @Override
        public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
            calls.add("read");
        }

        @Override
        public void setTxPower(int txPower) {
            calls.add("tx power " + txPower);
        }
    };

    private List<String> add(CharacteristicAdapter adapter, BluetoothGattCharacteristic characteristic) {
        calls.clear();
        adapter.addCharacteristic(characteristic);
        // A copy, so the next clear leaves the returned list unchanged.
        return new ArrayList<String>(calls);
    }

    private static BluetoothGattCharacteristic characteristic(int properties) {
        // A random UUID and no permissions, so only the property bits vary.
        return new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0);
    }

    @Test
    public void propertyBitsDecideReadsAndSubscriptions() {
        CharacteristicAdapter adapter = new CharacteristicAdapter(activity, controller);
        // 0x12 is read 0x02 plus notify 0x10: a subscribe, then a read, in that order.
        BluetoothGattCharacteristic readAndNotify = characteristic(0x12);
        assertEquals(asList("subscribe", "read"), add(adapter, readAndNotify));
        // The same characteristic again adds no row and makes no calls.
        assertEquals(asList(), add(adapter, readAndNotify));
        // 0x30 is notify plus indicate: a subscribe only.
        assertEquals(asList("subscribe"), add(adapter, characteristic(0x30)));
        // 0x0A is read plus write 0x08: a read only.
        assertEquals(asList("read"), add(adapter, characteristic(0x0A)));
        // 0x0C is write without response 0x04 plus write: no calls.
        assertEquals(asList(), add(adapter, characteristic(0x0C)));
        assertEquals(asList(), add(adapter, characteristic(0x01)));
        // Five rows, because the repeat was not counted.
        assertEquals(5, adapter.getCount());
    }

    @Test
    public void servicesAreListedOnceAndTxPowerNever() {
        ServiceAdapter adapter = new ServiceAdapter(activity, controller);
        BluetoothGattService battery = new BluetoothGattService(GattUuids.Services.BATTERY, 0);
        adapter.addService(battery);
        adapter.addService(battery);
        adapter.addService(new BluetoothGattService(GattUuids.Services.TX_POWER, 0));
        // Battery once, and no Tx Power row.
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void txPowerIsASignedByte() {
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(GattUuids.Characteristics.TX_POWER_LEVEL, 0x02, 0);
        // 0xF8 read as a signed byte is -8; read unsigned it would be 248.
        level.setValue(new byte[]{(byte) 0xF8});
        for (ServiceProfile profile : controller.getProfiles()) {
            // Every profile is offered the value, as PeripheralActivity does, yet only one call is
            // expected.
            profile.handleValue(level, new GattListener.GattListenerAdapter());
        }
        assertEquals(asList("tx power -8"), calls);
    }
}
