package com.alvotra.bluetoothlevalidation;

import java.util.UUID;

/**
 * The Bluetooth SIG UUIDs of the services and characteristics that the profiles handle.
 */
public final class GattUuids {

    /**
     * The Client Characteristic Configuration descriptor, written to subscribe.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = sig("2902");

    /**
     * Expands a 16-bit SIG UUID, given as four hex digits, on the Bluetooth base UUID.
     */
    static UUID sig(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    public static final class Services {
        public static final UUID IMMEDIATE_ALERT = sig("1802");
        // The proximity profile's own service is Link Loss.
        public static final UUID PROXIMITY = sig("1803");
        public static final UUID TX_POWER = sig("1804");
        public static final UUID TIME = sig("1805");
        public static final UUID GLUCOSE = sig("1808");
        public static final UUID HEALTH_THERMOMETER = sig("1809");
        public static final UUID HEART_RATE = sig("180d");
        public static final UUID BATTERY = sig("180f");
        public static final UUID BLOOD_PRESSURE = sig("1810");
        public static final UUID ALERT_NOTIFICATION = sig("1811");
    }

    public static final class Characteristics {
        public static final UUID ALERT_LEVEL = sig("2a06");
        public static final UUID TX_POWER_LEVEL = sig("2a07");
        public static final UUID GLUCOSE_MEASUREMENT = sig("2a18");
        public static final UUID BATTERY_LEVEL = sig("2a19");
        public static final UUID TEMPERATURE_MEASUREMENT = sig("2a1c");
        public static final UUID CURRENT_TIME = sig("2a2b");
        public static final UUID BLOOD_PRESSURE_MEASUREMENT = sig("2a35");
        public static final UUID HEART_RATE_MEASUREMENT = sig("2a37");
        public static final UUID BODY_SENSOR_LOCATION = sig("2a38");
        public static final UUID ALERT_NOTIFICATION_CONTROL_POINT = sig("2a44");
        public static final UUID NEW_ALERT = sig("2a46");
        // Supported New Alert Category
        public static final UUID NEW_ALERT_CATEGORY = sig("2a47");
        public static final UUID BLOOD_PRESSURE_FEATURE = sig("2a49");
        public static final UUID GLUCOSE_FEATURE = sig("2a51");
    }
}
