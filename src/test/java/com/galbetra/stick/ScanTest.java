/*
 * Robolectric tests of scanning, where sticks advertise to the running scan. They check which
 * sticks are listed, how stale entries age out, and how the scan restarts every 30 s until it is
 * stopped. Each change of the list is sent as a stick: event carrying a JSON array.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.ble.BleConnection;

import core.DebugLog;

import example.Phone;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import stick.Stick;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Phone phone = Phone.start();

    /**
     * Fetched anew on each call, since the registered scan callbacks change as scans stop and
     * start.
     */
    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void scanListsNamedSticksOnce() {
        assertEquals("", phone.call("startScan", null).value);
        // Starting a scan sends the empty list at once.
        assertEquals(List.of("stick:[]"), phone.app.eventSink.events);
        Stick stick = new Stick("MD01", "11:22:33:44:55:01");
        stick.advertise(-60);
        // Neither XX99 nor the 14-character MD name ends up listed, and the second MD01 report
        // replaces rssi -60 with -42 instead of adding an entry.
        new Stick("XX99", "11:22:33:44:55:02").advertise(-50);
        new Stick("MD000000000000", "11:22:33:44:55:03").advertise(-50);
        stick.advertise(-42);
        String list = "[{\"name\":\"MD01\",\"state\":\"found\",\"rssi\":-42}]";
        // getStickList answers the same JSON that the event at index 4 carries.
        assertEquals("stick:" + list, phone.app.eventSink.events.get(4));
        assertEquals(list, phone.call("getStickList", null).value);
    }

    @Test
    public void staleSticksAgeOutUnlessConnecting() {
        phone.call("startScan", null);
        new Stick("MD01", "11:22:33:44:55:01").advertise(-60);
        new Stick("CL02", "11:22:33:44:55:02").advertise(-60);
        List<BleConnection> found = DebugLog.get().bleManager().scanResults;
        // Both entries are aged by 5000 ms and the second is set to connecting (4). The next
        // advertisement then drops MD01 but keeps CL02, leaving CL02 and the new B503.
        found.forEach(connection -> connection.lastActivityTime -= 5000);
        found.get(1).state = 4;
        new Stick("B503", "11:22:33:44:55:03").advertise(-60);
        assertEquals("CL02", found.get(0).model);
        assertEquals("B503", found.get(1).model);
        assertEquals(2, found.size());
    }

    @Test
    public void scanRestartsEvery30SecondsUntilStopped() {
        phone.call("scanOnce", null);
        // At 29 s only the first empty-list event exists. At 30 s the restart sends a second, and
        // exactly one scan callback remains, so the old scan was stopped first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, phone.app.eventSink.events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("stick:[]", "stick:[]"), phone.app.eventSink.events);
        assertEquals(1, scanner().getScanCallbacks().size());

        // stopScan removes the callback and ends the cycle, so another 30 s adds no event.
        assertEquals("", phone.call("stopScan", null).value);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, phone.app.eventSink.events.size());
    }
}
