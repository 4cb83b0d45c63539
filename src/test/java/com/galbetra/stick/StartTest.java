/*
 * Checks MainActivity's start-up under Robolectric. An activity built bare requests notification,
 * location and three Bluetooth permissions in one call, then finishes with a toast, while one
 * started through Phone does neither. With the NFC feature on, the adapter records the activity as
 * enabled after setup and as disabled after a pause.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startAsksForPermissionsAndNeedsBluetoothLe() {
        // Built directly rather than through Phone, this activity is expected to ask for all five
        // permissions in a single request and then close.
        MainActivity bare = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(bare).getLastRequestedPermission().requestedPermissions);
        assertTrue(bare.isFinishing());
        assertEquals("Not support Bluetooth", ShadowToast.getTextOfLatestToast());

        // Started through Phone, the activity is expected neither to request permissions nor to
        // finish.
        MainActivity app = Phone.start().app;
        assertNull(shadowOf(app).getLastRequestedPermission());
        assertFalse(app.isFinishing());
    }

    @Test
    public void nfcDispatchFollowsResumeAndPause() {
        // The NFC feature is set before setup, so that NfcAdapter.getDefaultAdapter can hand both
        // the activity and the test an adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        assertEquals(app, shadowOf(nfc).getEnabledActivity());
        assertNull(shadowOf(nfc).getDisabledActivity());
        // The activity is expected as the disabled one only after the pause, not after setup.
        controller.pause();
        assertEquals(app, shadowOf(nfc).getDisabledActivity());
    }
}
