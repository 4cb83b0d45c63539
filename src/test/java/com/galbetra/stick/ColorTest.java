/*
 * Robolectric tests of the colour calls on sticks connected through the Sticks helper. Each stick
 * is given a reply, then the test checks what each stick was written, which sticks got it, and the
 * state events in resultQueue. Colours are compared through Sticks.colour applied to a captured
 * write.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.StickBleManager;

import core.DebugLog;

import example.Phone;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stick.Stick;

@RunWith(RobolectricTestRunner.class)
public class ColorTest {
    private final Phone phone = Phone.start();
    private final StickBleManager manager = DebugLog.get().bleManager();

    @Test
    public void setColorStringSendsTheEncryptedColour() throws Exception {
        Stick stick = Sticks.connect(phone, "MD01").get(0);
        // The queued reply answers the coming write; ConnectTest shows that a write left
        // unanswered ends in failed after 3 s.
        stick.reply(Sticks.replies("01A5"));
        assertEquals("", phone.call("setColorString", "80FF8800").value);
        // The 8-character 80FF8800 loses its first two characters, as SetColorTask does, leaving
        // FF8800 as the first three bytes.
        assertEquals("FF8800FF000000000000000000000000", Sticks.colour(stick.writes.get(0)));
        // Index 1, because index 0 holds stateEvent:connected from the connect.
        assertEquals("stateEvent:acknowledged", phone.app.resultQueue.events.get(1));
    }

    @Test
    public void setColorStringWithModeAndFreqSendsBoth() throws Exception {
        Stick stick = Sticks.connect(phone, "MD01").get(0);
        stick.reply(Sticks.replies("01A5"));
        assertEquals("", phone.call("setColorStringWithModeAndFreq", List.of("00FF00", 2, 3)).value);
        // Mode 2 and freq 3 appear as the fifth and sixth bytes, 02 and 03, after the colour and
        // FF.
        assertEquals("00FF00FF020300000000000000000000", Sticks.colour(stick.writes.get(0)));
        // A two-item list is accepted, and the missing frequency is written as 00.
        assertEquals("", phone.call("setColorStringWithModeAndFreq", List.of("00FF00", 2)).value);
        assertEquals("00FF00FF020000000000000000000000", Sticks.colour(stick.writes.get(1)));
    }

    @Test
    public void controlChoosesWhichSticksGetTheColour() {
        List<Stick> sticks = Sticks.connect(phone, "MD01", "MD02");
        sticks.forEach(stick -> stick.reply(Sticks.replies("01A5")));
        // After setControlALL both sticks get the write and selectedIndex stays -1.
        assertEquals("", phone.call("setControlALL", null).value);
        phone.call("setColorString", "0000FF");
        assertEquals(1, sticks.get(0).writes.size());
        assertEquals(1, sticks.get(1).writes.size());
        assertEquals(-1, manager.selectedIndex);

        // MD02 is the second stick, so selectedIndex becomes 1 and only that stick gets the next
        // write.
        assertEquals("", phone.call("setControlDevice", "MD02").value);
        assertEquals(1, manager.selectedIndex);
        phone.call("setColorString", "0000FF");
        assertEquals(1, sticks.get(0).writes.size());
        assertEquals(2, sticks.get(1).writes.size());
        // An unknown name still answers an empty string and keeps the earlier choice.
        assertEquals("", phone.call("setControlDevice", "MD09").value);
        assertEquals(1, manager.selectedIndex);

        // controlDeviceSelect takes the index itself rather than a name.
        assertEquals("", phone.call("controlDeviceSelect", 0).value);
        assertEquals(0, manager.selectedIndex);
    }

    @Test
    public void setEncryptShowDataWritesSixteenBytesToEncWrite() {
        List<Stick> sticks = Sticks.connect(phone, "MD01", "MD02");
        Stick stick = sticks.get(0);
        // 30 hex characters make 15 bytes, one short of 16, so nothing is written.
        phone.call("setEncryptShowData", "00112233445566778899AABBCCDDEE");
        assertTrue(stick.writes.isEmpty());
        // With 32 characters the 16 bytes follow a fixed prefix in the write, and only the first
        // stick gets it before setControlALL.
        assertEquals("", phone.call("setEncryptShowData", "00112233445566778899AABBCCDDEEFF").value);
        assertEquals(List.of("7616 AAA2000000112233445566778899AABBCCDDEEFF"), stick.writes);
        // Index 2: the two connected events come first, then the acknowledgement.
        assertEquals("stateEvent:acknowledged", phone.app.resultQueue.events.get(2));
        assertTrue(sticks.get(1).writes.isEmpty());

        // Once control covers all sticks, both get the same bytes.
        phone.call("setControlALL", null);
        phone.call("setEncryptShowData", "00112233445566778899AABBCCDDEEFF");
        assertEquals(2, stick.writes.size());
        assertEquals(stick.writes.get(0), sticks.get(1).writes.get(0));
    }

    @Test
    public void decryptOpensTheStickBlocks() {
        String block = "1DB7FAB726DA39A4DD25AC307E2D87E2";
        // The same block goes to both calls. decrypt takes CRLF-separated parts, empty ones
        // included, and answers with CRLF-ended lines.
        assertEquals("FF0000FF000000000000000000000000", phone.call("decryptNew", block).value);
        assertEquals("15\r\nlabel\r\n", phone.call("decrypt", block + "\r\nlabel\r\n\r\n" + block).value);
    }
}
