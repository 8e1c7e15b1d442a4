/*
 * Checks, without a device, how each profile turns the raw bytes of a characteristic into the text
 * it reports. Each test builds a bare characteristic through show, hands it to the profile's
 * handleValue and compares what the profile passes to the listener: the value and the details,
 * joined by a bar. The expected strings fix the exact wording, units, line breaks and order, so
 * any change to a profile's text has to be mirrored here. Multi-byte numbers are written least
 * significant byte first, as the expected values show.
 */
package com.alvotra.bluetoothlevalidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.alvotra.bluetoothlevalidation.characteristicviews.AlertView;
import com.alvotra.bluetoothlevalidation.characteristicviews.BloodPressureView;
import com.alvotra.bluetoothlevalidation.characteristicviews.GlucoseProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.HeartRateProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.ServiceProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.ThermometerProfile;
import com.alvotra.bluetoothlevalidation.characteristicviews.TimeServiceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which the profiles read the bytes of a value: flag bits, offsets and names.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    /**
     * Written by the listener and read back by show; the listener is the only way a result leaves
     * a profile in these tests.
     */
    private String shown;
    private final GattListener listener = new GattListener.GattListenerAdapter() {
        @Override
        public void onValueDisplayed(BluetoothGattCharacteristic characteristic, String value, String details) {
            shown = value + "|" + details;
        }
    };

    /**
     * Takes ints so bytes above 127 such as 0xFF can be written plainly; the cast keeps the low
     * eight bits, so 0xFF becomes -1.
     */
    private String show(ServiceProfile profile, String uuid, int... bytes) {
        // Only the UUID matters to the profiles here, so properties and permissions are zero.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattUuids.sig(uuid), 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        characteristic.setValue(value);
        // Cleared first so a result left from an earlier call can't pass for this one; a profile
        // that reports nothing makes show return null.
        shown = null;
        profile.handleValue(characteristic, listener);
        return shown;
    }

    @Test
    public void heartRateFlagBitZeroChoosesUint8OrUint16AtOffsetOne() {
        HeartRateProfile heartRate = new HeartRateProfile(null);
        // Flags 0x00 read one byte, 0x48 = 72. Flags 0x01 read two bytes: 0x48 0x00 is again 72,
        // with the trailing bytes left out of the value, and 0x2C 0x01 is 0x012C = 300, more than
        // one byte can hold.
        assertEquals("72 (bpm)|", show(heartRate, "2a37", 0x00, 0x48));
        assertEquals("72 (bpm)|", show(heartRate, "2a37", 0x01, 0x48, 0x00, 0x00));
        assertEquals("300 (bpm)|", show(heartRate, "2a37", 0x01, 0x2C, 0x01));
    }

    @Test
    public void thermometerFlagsChooseUnitTimeStampAndTypeOffset() {
        // The three mantissa bytes 0x72 0x01 0x00 are 0x000172 = 370 and the exponent 0xFF is -1,
        // giving 37.0, which is printed as 37 followed by the degree Celsius sign. Type byte 0x03
        // names Ear, and a missing type byte still gives a 'Type: Unknown' line.
        ThermometerProfile thermometer = new ThermometerProfile(null);
        // Celsius, 370 x 10^-1, nothing optional
        assertEquals("37\u2103|Type: Unknown\n", show(thermometer, "2a1c", 0x00, 0x72, 0x01, 0x00, 0xFF));
        // without a time stamp the type is at offset 5
        assertEquals("37\u2103|Type: Ear\n", show(thermometer, "2a1c", 0x04, 0x72, 0x01, 0x00, 0xFF, 0x03));
    }

    @Test
    public void bloodPressureFlagsChooseUnitAndOptionalLines() {
        BloodPressureView bloodPressure = new BloodPressureView(null);
        // Flag 0x01 selects kPa. The SFLOATs 0x0010, 0x000B and 0x000D give systolic 16, diastolic
        // 11 and mean 13; the mean is the value and the other two go in the details. With no pulse
        // rate, time or user ID, the optional lines stay empty, which leaves ' (bpm)' with no
        // number.
        assertEquals("13.0 (kPa)|Systolic: 16.0 (kPa)\nDiastolic: 11.0 (kPa)\n\n (bpm)\n\n",
                show(bloodPressure, "2a35", 0x01, 0x10, 0x00, 0x0B, 0x00, 0x0D, 0x00));
        // without a time stamp the optional fields start at offset 7
        assertTrue(show(bloodPressure, "2a35", 0x10, 0, 0, 0, 0, 0, 0, 0x3F).endsWith("\n\n (bpm)\n\n-----\nStatus: \n"
                + "Body movement during measurement\nCuff too lose\nIrregular pulse detected\n"
                + "Pulse rate is within the range\nImproper measurement position"));
        // Flags 0x1C put pulse rate 0x0048 = 72 at offsets 7 and 8, user ID 2 at offset 9 and
        // status 0x0010 at offsets 10 and 11. That status reads as 'lesser than lower limit', and
        // the other four status lines keep their cleared wording.
        assertTrue(show(bloodPressure, "2a35", 0x1C, 0, 0, 0, 0, 0, 0, 0x48, 0x00, 0x02, 0x10).endsWith(
                "\nPulse rate: 72 (bpm)\nUser ID: 2\n-----\nStatus: \nNo body movement\nCuff fits properly\n"
                + "No irregular pulse detected\nPulse rate is lesser than lower limit\nProper measurement position"));
    }

    /**
     * In the measurement, 0x5A 0xB0 is the SFLOAT 0xB05A: exponent 0xB = -5 and mantissa 0x05A =
     * 90, so 90 x 10^-5 = 9.0E-4. A zero sequence number and base time print as SN: 0 and an
     * all-zero timestamp, and status 0x00A2 gives three lines.
     */
    @Test
    public void glucoseNamesEveryFeatureAndStatusBit() {
        // Feature 0x07FF sets the eleven low bits, and each one gives its own line. The value is a
        // single space because features carry only names.
        GlucoseProfile glucose = new GlucoseProfile(null);
        assertEquals(" |Low Battery Detection\nSensor Malfunction Detection\nSample Size\nSensor Strip Insertion Error\n"
                        + "Sensor Strip Type Error\nSensor Result High Low Detection\nSensor Temperature High Low Detection\n"
                        + "Sensor Read Interrupt Detection\nGeneral Device Fault\nTime Fault\nMultiple Bond",
                show(glucose, "2a51", 0xFF, 0x07));
        // no time offset: the SFLOAT concentration at 10, the type and location at 12, the status at 13
        assertEquals("9.0E-4 (mol/L)|SN: 0\n0000-00-00 00:00:00\nSensor malfunction\nResult too high\nSensor temperature too high",
                show(glucose, "2a18", 0x0A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x5A, 0xB0, 0x11, 0xA2, 0x00));
    }

    @Test
    public void codesOutsideTheirNamesShowUnknown() {
        // Code 7 has no location name, so the value is just Unknown and the details are empty.
        assertEquals("Unknown|", show(new HeartRateProfile(null), "2a38", 7));
        // Type byte 0x0A is past the named types.
        assertEquals("37\u2103|Type: Unknown\n", show(new ThermometerProfile(null), "2a1c", 0x04, 0x72, 0x01, 0x00, 0xFF, 0x0A));
        // The bytes are a little-endian two-byte year, then month, day, hours, minutes and
        // seconds. A day of the week of 0 prints as Unknown.
        assertEquals(" |Date: 2026-12-16\nDay of the week: Unknown",
                show(new TimeServiceView(null), "2a2b", 0xEA, 0x07, 0x0C, 0x10, 0x0A, 0x1E, 0x00, 0x00));
        // an alert of an unknown category and without text has no Info line
        assertEquals(" |Type: Unknown\n (count: 2)", show(new AlertView(null), "2a46", 0x0A, 0x02));
        // A full UUID string with no known name falls back to 'Unknown Service'.
        assertEquals("Unknown Service", UuidNames.lookup("0000ffff-0000-1000-8000-00805f9b34fb"));
    }
}
