package com.alvotra.bluetoothlevalidation;

/**
 * Names of the coded values that the profiles show.
 */
public final class GattValueNames {

    private static final String[] bodySensorLocations = {
            "Other", "Chest", "Wrist", "Finger", "Hand", "Ear Lobe", "Foot"
    };

    // Codes start at 1.
    private static final String[] temperatureTypes = {
            "Armpit", "Body (general)", "Ear", "Finger", "Gastro-intestinal Tract", "Mouth",
            "Rectum", "Toe", "Tympanum"
    };

    // Bit i of the low byte of the Sensor Status Annunciation.
    private static final String[] glucoseStatusBits = {
            "Device battery low", "Sensor malfunction", "Sample size insufficient",
            "Strip insertion error", "Strip type incorrect", "Result too high", "Result too low",
            "Sensor temperature too high"
    };

    public static String bodySensorLocation(int code) {
        return (code >= 0 && code < bodySensorLocations.length) ? bodySensorLocations[code] : "Unknown";
    }

    public static String temperatureType(int code) {
        return (code >= 1 && code <= temperatureTypes.length) ? temperatureTypes[code - 1] : "Unknown";
    }

    /**
     * One name a line for each bit set.
     */
    public static String glucoseStatus(int flags) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < glucoseStatusBits.length; i++) {
            if ((flags & (1 << i)) != 0) {
                if (text.length() > 0) text.append("\n");
                text.append(glucoseStatusBits[i]);
            }
        }
        return text.toString();
    }
}
