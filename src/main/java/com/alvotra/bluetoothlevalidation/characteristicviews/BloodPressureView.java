/*
 * Presents the Blood Pressure service: the measurement characteristic, registered for indications,
 * and the feature characteristic, registered for reads. describeMeasurement reads the flags byte
 * and takes three SFLOAT pressures at fixed offsets. It then moves a running offset over the
 * optional timestamp, pulse rate, user ID and status fields in flag order, and sends MAP as the
 * value and the rest as details. describeFeatures lists the supported feature names from a
 * bitmask, and updateView writes the stored text into the row's holder.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;

import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.GattListener;
import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.R;

import java.util.UUID;

/**
 * The view that would handle the Blood Pressure characteristics.
 */
public class BloodPressureView extends ServiceProfile {

    private static int defaultFlags = 0;

    private static final UUID serviceUuid = GattUuids.Services.BLOOD_PRESSURE;
    private static final UUID measurementUuid = GattUuids.Characteristics.BLOOD_PRESSURE_MEASUREMENT;
    private static final UUID featuresUuid = GattUuids.Characteristics.BLOOD_PRESSURE_FEATURE;

    /**
     * Bit positions in the measurement flags byte; each one is both an index into flagMasks and
     * the shift applied after masking.
     */
    private static int unitBit = 0;
    private static int timestampBit = unitBit + 1;
    private static int pulseRateBit = unitBit + 2;
    private static int userIdBit = unitBit + 3;
    private static int statusBit = unitBit + 4;

    /**
     * Offsets after the flags byte: systolic 1, diastolic 3, MAP 5 (2-byte SFLOATs each). From 7
     * on, each optional field is present only when its flag is set, in this order: timestamp (7
     * bytes), pulse rate (2), user ID (1), status.
     */
    private static int systolicOffset = 1;
    /**
     * These offsets are fixed and are applied whatever flags are set.
     */
    private static int diastolicOffset = systolicOffset + 2;
    private static int mapOffset = diastolicOffset + 2;
    private static int timestampOffset = mapOffset + 2;

    private static int flagMasks[] = new int[]{
            0x00001, 0x00002, 0x00004, 0x00008, 0x00010
    };

    /**
     * Used by getStatusText: bit 0 body movement, 1 cuff fit, 2 irregular pulse, 3 and 4 together
     * the pulse range, and 5 position.
     */
    private static int statusMasks[] = new int[]{
            0x00001, 0x00002, 0x00004, 0x00008, 0x00010, 0x00020
    };

    private static String bodyMovementStatus[] = new String[]{
            "No body movement", "Body movement during measurement"
    };

    private static String cuffFitStatus[] = new String[]{
            "Cuff fits properly", "Cuff too lose"
    };

    private static String irregularPulseStatus[] = new String[]{
            "No irregular pulse detected", "Irregular pulse detected"
    };

    /**
     * Indexed by the two-bit range code; code 3 has no entry and falls back to entry 0.
     */
    private static String pulseRangeStatus[] = new String[]{
            "Pulse rate is within the range", "Pulse rate exceeds upper limit", "Pulse rate is lesser than lower limit"
    };

    private static String positionStatus[] = new String[]{
            "Proper measurement position", "Improper measurement position"
    };

    private static int featureMasks[] = new int[]{
            0x00001, 0x00002, 0x00004, 0x00008, 0x00010
    };

    private static String featureNames[] = new String[]{
            "Body Movement Detection", "Cuff Fit Detection", "Irregular Pulse Detection",
            "Pulse Rate Range Detection", "Measurement Position Detection"
    };

    public BloodPressureView(GattConnection controller) {
        super(serviceUuid, defaultFlags);

        setListener(controller);
        initCharacteristics();
        addCharacteristic(measurementUuid, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        addCharacteristic(featuresUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
    }

    private String getSystolicText(BluetoothGattCharacteristic chara) {
        return "Systolic: " + Float.toString(chara.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, systolicOffset));
    }

    private void describeMeasurement(BluetoothGattCharacteristic chara, GattListener listener) {
        String unit = "(mmHg)"; // Unit is mmHg ... kPa
        Integer flags = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        String timestampText = "";
        String pulseText = "";
        String userIdText = "";
        String statusText = "";

        // Flag bit 0 switches the unit label for all three pressures from mmHg to kPa.
        if (((flags & flagMasks[unitBit]) >> unitBit) == 1) {
            unit = "(kPa)";
        }

        // Each present field moves the offset past its own bytes, so a missing field shifts the
        // later ones. For example, flags 0x1C have no timestamp and put the pulse at 7, the user
        // ID at 9 and the status at 10.
        int offset = timestampOffset;
        if (((flags & flagMasks[timestampBit]) >> timestampBit) == 1) {
            timestampText = formatDate(chara, offset);
            offset += 7;
        }

        if (((flags & flagMasks[pulseRateBit]) >> pulseRateBit) == 1) {
            pulseText = getPulseRateText(chara, offset);
            offset += 2;
        }

        if (((flags & flagMasks[userIdBit]) >> userIdBit) == 1) {
            userIdText = getUserIdText(chara, offset);
            offset += 1;
        }

        if (((flags & flagMasks[statusBit]) >> statusBit) == 1) {
            statusText = getStatusText(chara, offset);
        }


        String systolicText = getSystolicText(chara) + " " + unit;
        String diastolicText = getDiastolicText(chara) + " " + unit;
        String mapText = getMapText(chara);

        // Only MAP and its unit form the value. Details always hold a line for each optional
        // field, empty when that field is absent, and " (bpm)" appears even without a pulse rate.
        String valueText = mapText + " " + unit;
        String detailsText = systolicText + "\n" + diastolicText + "\n"
                + timestampText + "\n" + pulseText + " (bpm)" + "\n" + userIdText + "\n"
                + statusText;

        listener.onValueDisplayed(chara, valueText, detailsText);
    }

    private String getDiastolicText(BluetoothGattCharacteristic chara) {
        return "Diastolic: " + Float.toString(chara.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, diastolicOffset));
    }

    private void describeFeatures(BluetoothGattCharacteristic chara, GattListener listener) {
        String valueText = "";
        // Only one byte is read, and bits 0 to 4 select the names; for example, 0x05 gives Body
        // Movement Detection and Irregular Pulse Detection.
        Integer featureBits = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        boolean first = false;
        for (int i = 0; i < featureMasks.length; i++) {
            if (((featureBits & featureMasks[i]) >> i) == 1) {
                if (first == true) valueText += "\n";
                valueText += featureNames[i];
                first = true;
            }
        }

        listener.onValueDisplayed(chara, " ", valueText);
    }

    private String getMapText(BluetoothGattCharacteristic chara) {
        return Float.toString(chara.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, mapOffset));
    }

    private String getPulseRateText(BluetoothGattCharacteristic chara, int pulseRateOffset) {
        // The pulse rate is read as an unsigned 16-bit integer, not as an SFLOAT like the
        // pressures.
        return "Pulse rate: " + Integer.toString(chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pulseRateOffset));
    }

    private String getUserIdText(BluetoothGattCharacteristic chara, int userIdOffset) {
        return "User ID: " + Integer.toString(chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, userIdOffset));
    }

    private String getStatusText(BluetoothGattCharacteristic chara, int statusOffset) {
        // Example: status 0x12 sets bits 1 and 4. That gives the second cuff-fit entry and range
        // code 2, "Pulse rate is lesser than lower limit", while the other lines show their zero
        // entries.
        int statusCode = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, statusOffset);

        String statusText = bodyMovementStatus[statusCode & statusMasks[0]] + "\n";
        statusText += cuffFitStatus[(statusCode & statusMasks[1]) >> 1] + "\n";
        statusText += irregularPulseStatus[(statusCode & statusMasks[2]) >> 2] + "\n";
        // pulse rate range is held by bits 3 and 4
        int rangeCode = ((statusCode & statusMasks[3]) | (statusCode & statusMasks[4])) >> 3;
        // The range code runs from 0 to 3, and 3 is mapped to entry 0 so the index stays inside
        // the three-entry array.
        statusText += pulseRangeStatus[rangeCode < pulseRangeStatus.length ? rangeCode : 0] + "\n";
        statusText += positionStatus[(statusCode & statusMasks[5]) >> 5];

        // The status block starts with a dashed line so it stands apart within the details text.
        return "-----\nStatus: \n" + statusText;
    }

    @Override
    public void updateView(BluetoothGattCharacteristic chara) {
        UUID charaUuid = chara.getUuid();
        // Both registered characteristics pass this check and share the row layout; only the label
        // tells them apart.
        if (hasCharacteristic(charaUuid)) {
            String[] values = getCharacteristicValues(charaUuid);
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

        // The checks are independent, and a characteristic matching neither UUID produces no
        // callback.
        if (chara.getUuid().equals(measurementUuid)) {
            describeMeasurement(chara, listener);
        }

        if (chara.getUuid().equals(featuresUuid)) {
            describeFeatures(chara, listener);
        }
    }

    @Override
    public int getIconId() {
        return R.drawable.blood_pressure;
    }

    public String getLabel(UUID charaUuid) {
        String label = "Unknown";

        if (charaUuid.equals(measurementUuid)) {
            // The measurement row carries this label because describeMeasurement puts the MAP
            // reading in the value slot.
            label = "MAP: ";
        } else if (charaUuid.equals(featuresUuid)) {
            label = "FEATURES: ";
        }

        return label;
    }

    @Override
    public void onStop() {

    }
}
