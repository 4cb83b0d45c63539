/*
 * Robolectric tests of advertising, driven by method calls on a fresh Phone. They read the
 * ADVClient from DebugLog, and the shadow of its platform advertiser, to see what went on air. A
 * new colour reaches the air only from the next startADV, and the video calls start advertising
 * except for sticks.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ble.StickBleManager;

import com.cynerex.ADVClient.ADVClient;

import core.DebugLog;

import example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseTest {
    /**
     * Phone.start sets the client's advertiser to this test's adapter, so client and air must be
     * read after it, as the field order does.
     */
    private final Phone phone = Phone.start();
    private final ADVClient client = DebugLog.get().advertiser();
    private final ShadowBluetoothLeAdvertiser air = shadowOf(client.advertiser);

    private String advertised() {
        // Reads the manufacturer-specific entry keyed 192 as hex; an empty payload gives the empty
        // string the first test expects.
        return StickBleManager.toHex(air.getLastAdvertisingData().getManufacturerSpecificData().get(192));
    }

    @Test
    public void advColorIsAdvertisedFromTheNextStart() {
        assertEquals("", phone.call("startADV", null).value);
        assertEquals("", advertised());
        assertEquals("", phone.call("advColor", "FF8800").value);
        // After the call with an empty method name the client is not running, so FF8800 only shows
        // once startADV runs again.
        assertEquals("", phone.call("", null).value);
        assertFalse(client.running);
        phone.call("startADV", null);
        assertEquals("FF8800", advertised());
    }

    @Test
    public void videosStartAdvertisingExceptOnSticks() {
        // A stick video before any mode is set puts nothing on air.
        assertEquals("", phone.call("playYoutubeWidthStick", "abc").value);
        assertNull(air.getLastAdvertisingData());
        assertEquals("", phone.call("setMode", "funfest").value);
        assertEquals("funfest", phone.app.mode);
        assertEquals("", phone.call("playYoutubeWidthADV", "abc").value);
        assertTrue(client.running);
        assertEquals("", advertised());
        // A stick video while advertising stops it.
        phone.call("playYoutubeWidthStick", "abc");
        assertFalse(client.running);
    }
}
