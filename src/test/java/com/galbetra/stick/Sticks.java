package com.galbetra.stick;

import static org.junit.Assert.assertTrue;

import app.ble.StickBleManager;

import example.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stick.Stick;

/** Sticks that a test connects, and the colour inside a stick's encrypted write. */
final class Sticks {
    /** Starts a scan, lets each named stick advertise and connects it, in order. */
    static List<Stick> connect(Phone phone, String... names) {
        phone.call("startScan", null);
        List<Stick> sticks = new ArrayList<>();
        for (String name : names) {
            Stick stick = new Stick(name, "11:22:33:44:55:0" + sticks.size());
            stick.advertise(-60);
            phone.call("connect", name);
            sticks.add(stick);
        }
        return sticks;
    }

    /** The plain block of a write "7613 AAA20000" + AES block (the app's key is blank). */
    static String colour(String write) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        assertTrue(write, write.startsWith("7613 AAA20000"));
        return StickBleManager.toHex(cipher.doFinal(StickBleManager.hexToBytes(write.substring(13))));
    }

    static byte[][] replies(String... hex) {
        return Arrays.stream(hex).map(StickBleManager::hexToBytes).toArray(byte[][]::new);
    }
}
