/*
 * Presents the Battery service's level characteristic, which is registered as readable and
 * notifiable. handleValue turns the first byte into a percentage string for the listener, and
 * updateView writes the stored values into the row views held in holder.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;

import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.GattListener;
import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.R;

import java.util.UUID;

public class BatteryView extends ServiceProfile {

    private static int defaultFlags = 0;

    private static final UUID serviceUuid = GattUuids.Services.BATTERY;
    private static final UUID levelUuid = GattUuids.Characteristics.BATTERY_LEVEL;

    public BatteryView(GattConnection controller) {
        super(serviceUuid, defaultFlags);

        setListener(controller);
        initCharacteristics();
        addCharacteristic(levelUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    }

    private String getLevelText(BluetoothGattCharacteristic chara) {
        // Byte 0 is read unsigned, so 0x4B gives "75 %" and 0xFF gives "255 %"; no range is
        // applied.
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).toString() + " %";
    }

    private void describeLevel(BluetoothGattCharacteristic chara, GattListener listener) {
        // The percentage fills the value slot and details stay empty.
        listener.onValueDisplayed(chara, getLevelText(chara), "");
    }

    @Override
    public void updateView(BluetoothGattCharacteristic chara) {
        UUID charaUuid = chara.getUuid();
        // Only the level UUID is registered, so only it passes this check.
        if (hasCharacteristic(charaUuid)) {
            String[] values = getCharacteristicValues(charaUuid);
            // The label and the first stored value share the main line, and the second value goes
            // on the sub line.
            holder.mainText.setText(getLabel(charaUuid) + values[0]);
            holder.subText.setText(values[1]);
        }
    }

    @Override
    public void handleValue(BluetoothGattCharacteristic chara, GattListener listener) {
        // checks before propagating
        if (chara == null || listener == null) {
            return;
        }

        if (chara.getUuid().equals(levelUuid)) {
            describeLevel(chara, listener);
        }
    }

    @Override
    public int getIconId() {
        return R.drawable.bat;
    }

    public String getLabel(UUID charaUuid) {
        String label = "Unknown";

        if (charaUuid.equals(levelUuid)) {
            label = "Level: ";
        }

        return label;
    }

    @Override
    public void onStop() {

    }
}
