/*
 * Drives a simulated stick named MD01, connected through Phone, and checks how the app turns the
 * stick's replies into events. The cases cover battery model and percent, a cipher block,
 * zone-code blocks read until an end block, and zone codes burned in 16-byte blocks. Each test
 * queues replies with stick.reply before calling a method through phone.call. It then checks the
 * hex strings in stick.writes and the strings in the event sink. JUnit builds a new instance for
 * each test, so these fields and the writes start fresh every time.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.ble.StickBleManager;

import core.DebugLog;

import example.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stick.Stick;

@RunWith(RobolectricTestRunner.class)
public class StickDataTest {
    /**
     * The block that marks the last zone-code answer: it stops the read and is not added to the
     * code.
     */
    private static final String END_BLOCK = "F9578D61AB8F94B555301ECA60155754";

    private final Phone phone = Phone.start();
    private final Stick stick = Sticks.connect(phone, "MD01").get(0);

    /** An A0 answer: volts x 100 against a reference of 329, so the scaled value is volts. */
    private static String battery(int flag, int type, int centivolts, int ictype) {
        // For example, battery(38, 0, 390, 0) puts 26 for the flag, 00 for the type, 0186 for 390
        // centivolts and 00 for ictype into the fixed frame.
        return String.format("A0A50000000000%02X0149%02X%04X0000000200%02X05", flag, type, centivolts, ictype);
    }

    /**
     * Queues one answer with flag 1 and ictype 0, requires getBatteryPower to answer true, and
     * returns the newest event, which is the percent line.
     */
    private String percentFor(int type, int centivolts) {
        stick.reply(Sticks.replies(battery(1, type, centivolts, 0)));
        assertEquals(true, phone.call("getBatteryPower", null).value);
        List<String> events = phone.app.eventSink.events;
        return events.get(events.size() - 1);
    }

    @Test
    public void getBatteryPowerReportsModelAndPercent() {
        stick.reply(Sticks.replies(battery(38, 0, 390, 0)));
        phone.call("getBatteryPower", null);
        // The battery request is the bare 7613 prefix, with no command bytes after it.
        assertEquals("7613 ", stick.writes.get(0));
        List<String> events = phone.app.eventSink.events;
        assertEquals(List.of("modle:MD01,2", "percent:MD01,74,5"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void batteryPercentFollowsTheBatteryTypeWithin1To100() {
        // Each battery type has its own curve from volts to percent, clamped to 1..100. On type 0,
        // 3.30 V gives 1 and 4.10 V gives 100, while on type 2 even 4.00 V stays at 1.
        assertEquals("percent:MD01,100,5", percentFor(3, 300));
        assertEquals("percent:MD01,44,5", percentFor(1, 380));
        assertEquals("percent:MD01,1,5", percentFor(1, 350));
        assertEquals("percent:MD01,1,5", percentFor(0, 330));
        assertEquals("percent:MD01,3,5", percentFor(0, 340));
        assertEquals("percent:MD01,93,5", percentFor(0, 400));
        assertEquals("percent:MD01,100,5", percentFor(0, 410));
        assertEquals("percent:MD01,1,5", percentFor(2, 400));
    }

    @Test
    public void powerStepIsSkippedAndItsAnswerQueuesOneMoreCommandForIctype3() {
        BleConnection connection = DebugLog.get().bleManager().connections.get(0);
        // The battery answer carries ictype 3; 01A5 then answers the extra command it queues.
        stick.reply(Sticks.replies(battery(1, 0, 390, 3), "01A5"));
        // The command starting 0x55 is the power step, which is not sent; only the 0xAA command
        // goes out.
        connection.writeArray(new ArrayList<>(List.of(new byte[]{0x55, 0}, new byte[]{(byte) 0xAA, 1})));
        phone.settle();
        // The ictype-3 answer appends one 20-byte command after the list's AA01: AA 4C A5 A5 A5 5A
        // followed by fourteen zero bytes.
        assertEquals(List.of("7613 AA01", "7613 AA4CA5A5A55A" + "00".repeat(14)), stick.writes);
        assertEquals("complete:MD01", phone.app.eventSink.events.get(phone.app.eventSink.events.size() - 1));
    }

    @Test
    public void cipherAnswerIsHandedToTheDartSide() {
        // The 16 bytes after the 9EA50007 header reach the event in hex, followed by 7.
        stick.reply(Sticks.replies("9EA50007" + "AB".repeat(16)));
        phone.call("getBatteryPower", null);
        assertTrue(phone.app.eventSink.events.contains("cipher:MD01," + "AB".repeat(16) + ",7"));
    }

    @Test
    public void newListIsDroppedWhileOneIsSending() {
        phone.call("getZoneCode", null);
        // No reply is queued, so the first list is still sending when this call arrives, and it
        // writes nothing.
        phone.call("getZoneCode", null);
        assertEquals(List.of("7613 AA500000"), stick.writes);
        assertEquals("stateEvent:busy", phone.app.resultQueue.events.get(1));
    }

    @Test
    public void getZoneCodeCollectsBlocksUntilTheEndBlock() {
        // Only the first two blocks form the code, because the third carries END_BLOCK.
        stick.reply(Sticks.replies("50A50000" + "01".repeat(16), "51A50000" + "02".repeat(16), "52A50000" + END_BLOCK));
        // The call itself answers an empty string; the code arrives separately as a zc event.
        assertEquals("", phone.call("getZoneCode", null).value);
        // Each answer makes the app request the next block number.
        assertEquals(List.of("7613 AA500000", "7613 AA510000", "7613 AA520000"), stick.writes);
        assertTrue(phone.app.eventSink.events.containsAll(List.of("zc:" + "01".repeat(16) + "02".repeat(16), "complete:MD01")));

        stick.reply(Sticks.replies("50000000" + END_BLOCK));
        phone.call("getBatteryPower", null);
        phone.call("getZoneCode", null);
        List<String> events = phone.app.eventSink.events;
        // After this sequence the newest event is a zc of sixteen zero bytes.
        assertEquals("zc:" + "00".repeat(16), events.get(events.size() - 1));
    }

    @Test
    public void setZoneCodeBurnsWholeBlocksOnly() {
        stick.reply(Sticks.replies("01A5"));
        // Fifteen bytes do not fill one block, so nothing is written, though the call still
        // answers true.
        assertEquals(true, phone.call("setZoneCode", List.of("AB".repeat(15), "MD01")).value);
        assertTrue(stick.writes.isEmpty());
        // MD09 was never connected, so this call answers false.
        assertEquals(false, phone.call("setZoneCode", List.of("AB".repeat(16), "MD09")).value);

        // Thirty-two bytes make two blocks, AA00 and AA01, which are the last two of eight writes.
        assertEquals(true, phone.call("setZoneCode", List.of("AB".repeat(32), "MD01")).value);
        assertEquals(8, stick.writes.size());
        assertEquals("7613 AA000000" + "AB".repeat(16), stick.writes.get(6));
        assertEquals("7613 AA010000" + "AB".repeat(16), stick.writes.get(7));
        List<String> events = phone.app.eventSink.events;
        assertEquals(List.of("complete:MD01", "burned:MD01"), events.subList(events.size() - 2, events.size()));
    }
}
