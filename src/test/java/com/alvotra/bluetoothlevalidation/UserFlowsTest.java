/*
 * Drives the app end to end under Robolectric. A simulated peripheral, loaded from a description
 * file, answers the scan, the connection, reads, writes and notifications, while each test taps
 * through the screens and checks the rows shown and the bytes written. Most tests go through open,
 * which connects once per test, opens one service by its row name and lets the given app time
 * pass, so notifications and periodic readings arrive before the rows are read. Writes are checked
 * against the peripheral's record in 'service/characteristic: bytes' form, and subscriptions
 * against the descriptor values the app wrote. The expected strings follow the sample description,
 * so changing its bytes changes them.
 */
package com.alvotra.bluetoothlevalidation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvotra.bluetoothlevalidation.peripheral.SimulatedPeripheral;

import org.a.b_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Each thing the app does, run as a user runs it: the screens under Robolectric, the stand-in
 * peripheral answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class UserFlowsTest {

    /**
     * Set by connect. Tests assert on its list of writes and clear it.
     */
    private SimulatedPeripheral peripheral;
    private PeripheralActivity screen;
    /**
     * The peripheral screen's list. It is null until connect runs, which is how open knows whether
     * to connect.
     */
    private ListView list;

    /**
     * Needs the peripheral listed at row 0 of the device list when the tap happens; afterwards
     * screen and list point at the opened peripheral screen.
     */
    private void connect(String description) throws Exception {
        peripheral = SimulatedPeripheral.load(description);
        MainActivity main = Start.launch(peripheral);
        screen = Start.tap(main, (ListView) main.findViewById(R.id.device_list), 0);
        list = (ListView) screen.findViewById(R.id.peripheral_list);
    }

    /**
     * Connects to the sample and opens the service of that name; the rows after the given time.
     */
    private List<String> open(String service, long millis) throws Exception {
        // Connects to the sample only on the first call. Later calls in the same test reuse the
        // screen, and a test that connected to its own description first keeps that connection.
        if (list == null) {
            connect(SimulatedPeripheral.SAMPLE);
        }
        // Matches rows ending in '] name', so only rows with a bracketed icon tag can be opened,
        // and Generic Access has none. Every matching row is opened, not just the first one.
        List<String> services = Start.rows(list);
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).endsWith("] " + service)) {
                assertTrue(Start.open(list, i));
            }
        }
        // With 1000 ms or more, the once-a-second notifications and readings have time to reach
        // the rows.
        Start.idle(millis);
        return Start.rows(list);
    }

    private void click(String text) {
        // Fails with the text as its message when no view shows that text, then waits 100 ms so
        // the click's write or screen change has happened before the next step.
        assertTrue(text, click(list, text));
        Start.idle(100);
    }

    /**
     * Searches depth first for a TextView whose text equals the given text exactly; buttons are
     * TextViews, so button labels match too. A match whose performClick returns false does not
     * stop the search.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * The first GATT that the app opened to the peripheral's address. It exists only after
     * connect.
     */
    private BluetoothGatt gatt() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(peripheral.getAddress())).getBluetoothGatts().get(0);
    }

    /**
     * The client configuration value the app wrote, which shows whether it asked for notifications
     * or indications.
     */
    private byte[] subscription(String service, String characteristic) {
        return gatt().getService(GattUuids.sig(service)).getCharacteristic(GattUuids.sig(characteristic))
                .getDescriptor(GattUuids.CLIENT_CHARACTERISTIC_CONFIG).getValue();
    }

    @Test
    public void scanListsEachPeripheralOnceAndATapOpensIt() throws Exception {
        peripheral = SimulatedPeripheral.load(SimulatedPeripheral.SAMPLE);
        MainActivity main = Start.launch(peripheral);
        // Three seconds cover several advertisements, yet the list must hold the device only once.
        Start.idle(3000);
        ListView scan = (ListView) main.findViewById(R.id.device_list);
        assertEquals(Arrays.asList("Sim Sensor / C0:FF:EE:00:00:01 / RSSI: -60 dBm"), Start.rows(scan));

        // The tap must start PeripheralActivity and stop the scan, leaving no LE scan callback
        // registered.
        scan.performItemClick(scan.getChildAt(0), 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PeripheralActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectListsTheServicesWithNamesAndIconsButNotTxPower() throws Exception {
        connect(SimulatedPeripheral.SAMPLE);
        assertEquals("Connected", ((TextView) screen.findViewById(R.id.peripheral_status)).getText().toString());
        // Compared as sets, so row order doesn't matter. Generic Access has no icon tag, and Tx
        // Power must not appear at all.
        assertEquals(new HashSet<String>(Arrays.asList("Generic Access", "[bat] Battery Service",
                "[blood_pressure] Blood Pressure", "[glucose] Glucose", "[heart_rate] Heart Rate",
                "[thermo] Health Thermometer", "[time_server] Current Time Service",
                "[alert_notification] Alert Notification Service", "[findme] Immediate Alert",
                "[proximity] Link Loss")), new HashSet<String>(Start.rows(list)));
    }

    @Test
    public void openingAServiceReadsAndSubscribesItsCharacteristics() throws Exception {
        // At 0 ms the location read has answered but no notification has come yet, so BPM is still
        // empty. One second after the subscription, the first value shows.
        assertEquals(Arrays.asList("BPM:", "Location: Chest"), open("Heart Rate", 0));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, subscription("180d", "2a37"));
        Start.idle(1000);
        assertEquals("BPM: 72 (bpm)", Start.rows(list).get(0));
    }

    @Test
    public void batteryShowsTheLevel() throws Exception {
        assertEquals(Arrays.asList("Level: 85 %"), open("Battery Service", 100));
    }

    @Test
    public void bloodPressureShowsTheMeasurementAndFeatures() throws Exception {
        // Each row is the value, a bar, then the detail lines joined by ' / '.
        assertEquals(Arrays.asList("MAP: 93.0 (mmHg) | Systolic: 120.0 (mmHg) / Diastolic: 80.0 (mmHg) / "
                        + "2026-12-16 10:30:00 / Pulse rate: 72 (bpm) / User ID: 1 / ----- / Status:  / "
                        + "No body movement / Cuff fits properly / No irregular pulse detected / "
                        + "Pulse rate is within the range / Proper measurement position",
                "FEATURES: | Body Movement Detection / Irregular Pulse Detection"), open("Blood Pressure", 1000));
        // Blood pressure is subscribed with indications rather than notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, subscription("1810", "2a35"));
    }

    @Test
    public void glucoseShowsTheMeasurementAndFeatures() throws Exception {
        assertEquals(Arrays.asList("CONC: 0.005 (mol/L) | SN: 1 / 2026-12-16 10:30:00 / Device battery low",
                "FEATURES: | Low Battery Detection / General Device Fault"), open("Glucose", 1000));
    }

    /**
     * Native graphics mode makes draw render real pixels, which the pixel count and the bitmap
     * comparison need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void heartRateShowsBpmLocationAndALiveChart() throws Exception {
        assertEquals(Arrays.asList("BPM: 72 (bpm)", "Location: Chest"), open("Heart Rate", 2000));
        // Heart rate adds exactly one chart to the container that PeripheralActivity exposes.
        FrameLayout charts = PeripheralActivity.getChartContainer();
        assertEquals(1, charts.getChildCount());
        Bitmap before = draw(charts.getChildAt(0));
        Start.idle(1000);
        Bitmap after = draw(charts.getChildAt(0));
        // Blue pixels show the line was drawn, and the two bitmaps must differ after one second of
        // app time.
        assertTrue(count(after, Color.BLUE) > 0);
        assertFalse("a new point each second", before.sameAs(after));
    }

    /**
     * Needs the chart laid out, because createBitmap rejects a zero width or height.
     */
    private static Bitmap draw(View chart) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts exact ARGB matches only, so anti-aliased edge pixels of another shade are left out.
     */
    private static int count(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) count++;
            }
        }
        return count;
    }

    @Test
    public void thermometerShowsTheTemperatureAndAChart() throws Exception {
        assertEquals(Arrays.asList("TEMP: 37\u2103 | Type: Body (general) / 2026-12-16 10:30:00"),
                open("Health Thermometer", 1000));
        assertTrue(PeripheralActivity.getChartContainer().getChildAt(0) instanceof b_2);
    }

    @Test
    public void currentTimeShowsDateDayAndTime() throws Exception {
        assertEquals(Arrays.asList("CURRENT TIME: | Date: 2026-12-16 / Day of the week: Wednesday | 10:30:00"),
                open("Current Time Service", 100));
    }

    @Test
    public void alertNotificationShowsAlertsAndWritesTheControlPointCommands() throws Exception {
        // Row 2 holds All, then the categories the sample supports, then the three commands.
        assertEquals(Arrays.asList("NEW ALERT CATEGORIES: | Simple Alert / Call",
                "NEW ALERT: | Type: Call /  Info: Bob /  (count: 1)",
                "All | Simple Alert | Call | Enable | Disable | Get now"), open("Alert Notification Service", 1000));
        // Choosing a category writes nothing by itself, so five clicks give three writes. Each
        // command writes its code and the chosen category: Enable under All gives 00 FF, Disable
        // under Call gives 02 03 and Get now under Simple Alert gives 04 00.
        click("Enable");
        click("Call");
        click("Disable");
        click("Simple Alert");
        click("Get now");
        assertEquals(Arrays.asList("1811/2a44: 00 FF", "1811/2a44: 02 03", "1811/2a44: 04 00"), peripheral.getWrites());
    }

    @Test
    public void alertNotificationWritesNothingWithoutCategories() throws Exception {
        // The copy sets the read value of 2a47 to 00 00, so the peripheral offers no category.
        // deleteOnExit removes the copy when the JVM ends.
        File description = File.createTempFile("peripheral", ".txt");
        description.deleteOnExit();
        Files.write(description.toPath(), new String(Files.readAllBytes(Paths.get(SimulatedPeripheral.SAMPLE)))
                .replace("2a47 read 09 00", "2a47 read 00 00").getBytes());
        connect(description.getPath());
        // With no category, only the three command buttons remain, and Enable writes nothing.
        assertEquals("Enable | Disable | Get now", open("Alert Notification Service", 100).get(2));
        click("Enable");
        assertTrue(peripheral.getWrites().isEmpty());
    }

    @Test
    public void immediateAlertButtonsWriteTheLevels() throws Exception {
        open("Immediate Alert", 100);
        // Each button writes its level as one byte to 2a06 of service 1802, in click order.
        click("No Alert");
        click("Mild Alert");
        click("High Alert");
        assertEquals(Arrays.asList("1802/2a06: 00", "1802/2a06: 01", "1802/2a06: 02"), peripheral.getWrites());
    }

    @Test
    public void proximityShowsThePathLossAndAlertsAboveTheThreshold() throws Exception {
        // The sample's path loss of 64 is above the threshold set on opening, so the one reading
        // in the first second writes level 2 to 1802. Mild Alert on the Link Loss row then writes
        // to 1803 instead.
        assertTrue(open("Link Loss", 1000).get(0).contains("Path Loss value: 64"));
        assertEquals(Arrays.asList("1802/2a06: 02"), peripheral.getWrites());
        // Cleared so the next check sees only the button's write; getWrites hands out the live
        // list.
        peripheral.getWrites().clear();
        click("Mild Alert");
        assertEquals(Arrays.asList("1803/2a06: 01"), peripheral.getWrites());
    }

    /**
     * Strictly above the threshold writes level 2 at each reading; falling back writes 0 once.
     */
    @Test
    public void proximityThresholdRules() throws Exception {
        // Two seconds give two readings and two level-2 writes.
        open("Link Loss", 2000);
        assertEquals(Arrays.asList("1802/2a06: 02", "1802/2a06: 02"), peripheral.getWrites());
        SeekBar slider = (SeekBar) list.getChildAt(0).findViewById(R.id.seekBar);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it the way a
        // finished drag would.
        slider.setProgress(64);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // At 64 the path loss equals the threshold, which is not strictly above it. The next
        // reading writes 0 and the one after writes nothing, so the count stays at 3.
        Start.idle(2000);
        assertEquals("1802/2a06: 00", peripheral.getWrites().get(2));
        assertEquals(3, peripheral.getWrites().size());
        slider.setProgress(63);
        // Lowering the threshold to 63 writes level 2 at once, during the listener call, before
        // any idle.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals("1802/2a06: 02", peripheral.getWrites().get(3));
        Start.idle(100);
        // The row shows the new threshold after its last bar.
        assertTrue(Start.rows(list).get(0).endsWith("| 63"));
    }

    @Test
    public void backStopsTheChartThenDisconnects() throws Exception {
        open("Heart Rate", 1000);
        // The first back only closes the open service: the chart is removed and the ten service
        // rows return.
        Start.back(screen);
        assertEquals(0, PeripheralActivity.getChartContainer().getChildCount());
        assertEquals(10, Start.rows(list).size());
        // Taken before the second back, which closes it.
        BluetoothGatt gatt = gatt();
        // The second back finishes the screen, closes the GATT and shows Disconnected.
        Start.back(screen);
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("Disconnected", ((TextView) screen.findViewById(R.id.peripheral_status)).getText().toString());
    }
}
