/*
 * Robolectric tests of a stick connection's life: connecting, the device list, disconnecting, the
 * two-stick limit, GATT statuses 133 and 257, the retry backoff and the write timeout. They drive
 * the manager through method calls and also by calling a connection's gattCallback directly. State
 * events are then read from resultQueue and text events from eventSink. The main looper is
 * advanced by hand to reach the delayed retries and the 3 s timeout.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ble.BleConnection;
import app.ble.StickBleManager;

import core.DebugLog;

import example.Phone;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stick.Stick;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Phone phone = Phone.start();
    private final StickBleManager manager = DebugLog.get().bleManager();

    @Test
    public void connectReportsTheStickUntilDisconnected() {
        Stick stick = Sticks.connect(phone, "MD01").get(0);
        assertEquals(List.of("stateEvent:connected"), phone.app.resultQueue.events);
        assertTrue(phone.app.eventSink.events.contains("connect:MD01"));
        // A JSON array of name, state label and rssi for each connected stick.
        assertEquals("[{\"name\":\"MD01\",\"state\":\"connected\",\"rssi\":-60}]",
                phone.call("getConnectedDeviceList", null).value);

        assertEquals("", phone.call("disConnect", null).value);
        // Disconnecting closes the GATT, reports closed after connected and empties the list.
        assertTrue(shadowOf(stick.gatt).isClosed());
        assertEquals("stateEvent:closed", phone.app.resultQueue.events.get(1));
        assertEquals("[]", phone.call("getConnectedDeviceList", null).value);
    }

    @Test
    public void atMostTwoSticksAndEachOnce() {
        // Of three sticks only the first two get a GATT; the third stays null.
        List<Stick> sticks = Sticks.connect(phone, "MD01", "MD02", "MD03");
        assertNull(sticks.get(2).gatt);
        // Connecting MD01 again adds neither a connection nor a second GATT on its device.
        phone.call("connect", "MD01");
        assertEquals(2, manager.connections.size());
        assertEquals(1, shadowOf(sticks.get(0).device).getBluetoothGatts().size());

        // disConnectAll empties the connections, puts selectedIndex back to -1 and reports closed
        // once per stick.
        phone.call("disConnectAll", null);
        assertTrue(manager.connections.isEmpty());
        assertEquals(-1, manager.selectedIndex);
        assertEquals(2, phone.app.resultQueue.events.stream().filter("stateEvent:closed"::equals).count());
    }

    @Test
    public void gattAnswers133And257() {
        List<Stick> sticks = Sticks.connect(phone, "MD01", "MD02");
        BleConnection first = manager.connections.get(0);
        BleConnection second = manager.connections.get(1);
        // Pointing at the second stick lets the test see how the index moves when the first one is
        // removed.
        manager.selectedIndex = 1;
        // Status 257 reports failed but keeps both connections.
        second.gattCallback.onConnectionStateChange(sticks.get(1).gatt, 257, 0);
        assertEquals("stateEvent:failed", last(phone.app.resultQueue.events));
        assertEquals(2, manager.connections.size());

        // Status 133 sends disconnected and disconnect:MD01 and removes the first stick from
        // connections and scanResults. selectedIndex shifts from 1 to 0, so it still names the
        // same stick.
        first.gattCallback.onConnectionStateChange(sticks.get(0).gatt, 133, 0);
        assertEquals("stateEvent:disconnected", last(phone.app.resultQueue.events));
        assertEquals("disconnect:MD01", last(phone.app.eventSink.events));
        assertEquals(List.of(second), manager.connections);
        assertEquals(0, manager.selectedIndex);
        assertFalse(manager.scanResults.contains(first));
    }

    @Test
    public void droppedConnectRetriesWithBackoffThenGivesUp() {
        Stick stick = Sticks.connect(phone, "MD01").get(0);
        BleConnection connection = manager.connections.get(0);
        // With the state set to 4, connecting, a 133 counts as a dropped connect and is retried.
        connection.state = 4;
        for (int attempt = 1; attempt <= 3; attempt++) {
            connection.gattCallback.onConnectionStateChange(stick.gatt, 133, 0);
            assertEquals(attempt, connection.retryAttempt);
            // The delay is 300 ms times the attempt. At 299, 599 and 899 ms no new GATT exists
            // yet, and the next queued task opens one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300L * attempt - 1));
            assertEquals(attempt, shadowOf(stick.device).getBluetoothGatts().size());
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(attempt + 1, shadowOf(stick.device).getBluetoothGatts().size());
            // After each reconnect the state is back at 4.
            assertEquals(4, connection.state);
        }
        // A fourth 133 is past three retries: the state becomes 6, disconnected, and the stick is
        // removed.
        connection.gattCallback.onConnectionStateChange(stick.gatt, 133, 0);
        assertEquals(6, connection.state);
        assertTrue(manager.connections.isEmpty());
    }

    @Test
    public void unansweredWriteTimesOutAfter3Seconds() {
        Sticks.connect(phone, "MD01");
        phone.call("setColorString", "FF0000");
        // No reply is queued, so at 2999 ms the last state is still connected; one more
        // millisecond fires the timeout, which reports failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals("stateEvent:connected", last(phone.app.resultQueue.events));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("stateEvent:failed", last(phone.app.resultQueue.events));
    }

    /**
     * Only called once events exist; an empty list would throw.
     */
    private static String last(List<String> events) {
        return events.get(events.size() - 1);
    }
}
