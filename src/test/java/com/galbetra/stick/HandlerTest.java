/*
 * Robolectric tests of how the method-call handler answers calls it cannot act on: unimplemented
 * methods, unknown or null names, and missing or wrong arguments. Each case checks the value or
 * the error code left in the Phone.Answer.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertEquals;

import example.Phone;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerTest {
    private final Phone phone = Phone.start();

    @Test
    public void unimplementedAndUnknownMethods() {
        // Both methods answer success with a fixed text rather than an error.
        assertEquals("no impletement yet", phone.call("setBrightness", 50).value);
        assertEquals("no impletement yet", phone.call("setHueSaturation", 50).value);
        // Unknown and null method names both answer success with false, not notImplemented.
        assertEquals(false, phone.call("noSuchMethod", null).value);
        assertEquals(false, phone.call(null, null).value);
    }

    @Test
    public void missingOrWrongArguments() {
        for (String method : List.of("setEncryptShowData", "decrypt", "decryptNew", "connect", "setControlDevice",
                "controlDeviceSelect", "advColor", "playYoutubeWidthADV", "playYoutubeWidthStick", "setMode")) {
            // A null argument answers the success text Parameters Error; the method name is the
            // assertion message, so a failure names the call.
            assertEquals(method, "Parameters Error", phone.call(method, null).value);
        }
        // A wrong type or too short a list answers false instead.
        assertEquals(false, phone.call("setColorString", 1).value);
        assertEquals(false, phone.call("setColorStringWithModeAndFreq", "FF0000").value);
        assertEquals(false, phone.call("setColorStringWithModeAndFreq", List.of("FF0000")).value);
        assertEquals(false, phone.call("setZoneCode", List.of("AB")).value);
        assertEquals(false, phone.call("setZoneCode", "AB").value);
        // Here, unlike the cases above, a null colour in a full list comes back through error,
        // with code PARAMETERS_ERROR.
        Phone.Answer answer = phone.call("setColorStringWithModeAndFreq", Arrays.asList(null, 1, 2));
        assertEquals("PARAMETERS_ERROR", answer.errorCode);
    }
}
