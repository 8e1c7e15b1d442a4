package com.alvotra.bluetoothlevalidation;

import java.util.HashMap;
import java.util.Map;

/**
 * The Bluetooth SIG names of the services that peripherals list.
 */
public final class UuidNames {

    private static final Map<String, String> names = new HashMap<String, String>();

    static {
        add("1800", "Generic Access");
        add("1801", "Generic Attribute");
        add("1802", "Immediate Alert");
        add("1803", "Link Loss");
        add("1804", "Tx Power");
        add("1805", "Current Time Service");
        add("1808", "Glucose");
        add("1809", "Health Thermometer");
        add("180a", "Device Information");
        add("180d", "Heart Rate");
        add("180f", "Battery Service");
        add("1810", "Blood Pressure");
        add("1811", "Alert Notification Service");
    }

    private static void add(String shortUuid, String name) {
        names.put(GattUuids.sig(shortUuid).toString(), name);
    }

    /**
     * Takes the UUID as a lowercase string; any UUID not listed gives "Unknown Service".
     */
    public static String lookup(String uuid) {
        String name = names.get(uuid);
        return (name != null) ? name : "Unknown Service";
    }
}
