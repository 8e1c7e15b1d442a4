package com.alvotra.bluetoothlevalidation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.bluetoothlevalidation.peripheral.SimulatedPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app, with Robolectric as its host, against the stand-in peripheral of the
 * description file given as -Dperipheral (the sample by default). It prints what the screens
 * show: the scan list, the services, and the rows of each service that a profile handles after
 * three seconds of app time, with the bytes written to the peripheral. Left out of the tests; the
 * README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class Start {

    @Test
    public void run() throws Exception {
        SimulatedPeripheral peripheral = SimulatedPeripheral.load(System.getProperty("peripheral", SimulatedPeripheral.SAMPLE));
        MainActivity main = launch(peripheral);
        ListView scanList = (ListView) main.findViewById(R.id.device_list);
        print("Scan list", rows(scanList));

        System.out.println("Tap " + peripheral.getName());
        PeripheralActivity screen = tap(main, scanList, 0);
        ListView list = (ListView) screen.findViewById(R.id.peripheral_list);
        System.out.println(((TextView) screen.findViewById(R.id.peripheral_status)).getText());
        List<String> services = rows(list);
        print("Services", services);

        int written = 0;
        for (int position = 0; position < services.size(); position++) {
            if (!open(list, position)) {
                continue;
            }
            idle(3000);
            print("Service " + services.get(position), rows(list));
            if (PeripheralActivity.getChartContainer().getChildCount() > 0) {
                System.out.println("  (a chart is shown above the list)");
            }
            List<String> writes = peripheral.getWrites();
            print("Written", writes.subList(written, writes.size()));
            written = writes.size();
            back(screen);
        }
        back(screen);
        System.out.println("Left the peripheral: "
                + ((TextView) screen.findViewById(R.id.peripheral_status)).getText());
    }

    /**
     * Starts the peripheral and the launcher screen, with the scan permissions granted, and lets
     * two seconds of scanning pass.
     */
    public static MainActivity launch(SimulatedPeripheral peripheral) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        peripheral.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        return main;
    }

    /**
     * Taps the scan row and starts the screen that it asks for, connected.
     */
    public static PeripheralActivity tap(MainActivity main, ListView scanList, int position) {
        scanList.performItemClick(scanList.getChildAt(position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PeripheralActivity screen = Robolectric.buildActivity(PeripheralActivity.class, intent).setup().get();
        idle(100);
        return screen;
    }

    /**
     * Taps a row; true when it opened a service.
     */
    public static boolean open(ListView list, int position) {
        Object before = list.getAdapter();
        list.performItemClick(list.getChildAt(position), position, position);
        idle(100);
        return list.getAdapter() != before;
    }

    public static void back(Activity screen) {
        screen.onBackPressed();
        idle(100);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each row of the list as the screen shows it: its icon's name in brackets, then its texts.
     */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString().replaceAll("[ |]+$", ""));
        }
        return rows;
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            row.append('[').append(view.getResources().getResourceEntryName(icon)).append("] ");
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            row.append(((TextView) view).getText().toString().trim().replace("\n", " / ")).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }

    private static void print(String title, List<String> lines) {
        System.out.println(title + ":" + (lines.isEmpty() ? " none" : ""));
        for (String line : lines) {
            System.out.println("  " + line);
        }
    }
}
