/*
 * Broadcasts a non-connectable Bluetooth LE advertisement whose manufacturer-specific payload is
 * produced by native code. The constructor fetches the first payload and, when a default adapter
 * exists, the LE advertiser. start uses legacy advertising below Android O and an advertising set
 * from O onward, and stop tears down the matching kind. updateAdvertisingData runs hex input
 * through native processing, stores the result in advData, and either pushes it to the live set or
 * restarts legacy advertising. The running flag gates all three public methods, and advData is
 * shared between them and the set callbacks, which rebuild the advertisement from it.
 */
package com.cynerex.ADVClient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.util.Log;

import app.ble.StickBleManager;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import logging.LogTags;

public class ADVClient {
    public BluetoothLeAdvertiser advertiser;
    /**
     * Ten minutes expressed in milliseconds, that is 600000.
     */
    private long timeoutMillis = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);

    /**
     * Non-null while legacy advertising has been started: startLegacyAdvertising does nothing
     * while it is set, and stopLegacyAdvertising clears it so a restart can pass that guard.
     */
    private AdvertiseCallback legacyCallback;
    /**
     * Stops repeated start or stop calls from taking effect twice, and makes updateAdvertisingData
     * return false before start.
     */
    public boolean running = false;

    /**
     * Current payload, set by init and by updateAdvertisingData; it is read again each time an
     * AdvertiseData is built, so callbacks always send the latest value.
     */
    public byte[] advData;

    /**
     * Null until onAdvertisingSetStarted delivers the set; startAdvertisingSet resets it for each
     * new start.
     */
    public AdvertisingSet advertisingSet;

    static {System.loadLibrary("lumiCrypt");}
    /**
     * Both are bound to the library loaded just above; updateAdvertisingData feeds the first one
     * bytes decoded from its hex input.
     */
    private native byte[] processADVData(byte[] array);
    private native byte[] processADVInitData();

    public ADVClient() {
        init();
    }

    private class LegacyCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.d("ADV", "Advertising failed");
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.d("ADV", "Advertising successfully started");
        }
    }

    /**
     * Copies the input into a new buffer of the same length and adds it as manufacturer data under
     * id 192, so a 5-byte array becomes 5 bytes of manufacturer data; a null array throws at
     * input_array.length.
     */
    public static AdvertiseData buildAdvertiseData(byte[] input_array) {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        ByteBuffer buffer = ByteBuffer.allocate(input_array.length);
        buffer.put(input_array);
        dataBuilder.addManufacturerData((short) 192, buffer.array());
        AdvertiseData data = dataBuilder.build();
        return data;
    }

    private AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

        // Define the Tx power
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        // Define advertising mode
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);

        // Together with the settings above, this gives a broadcast-only beacon sent at high power
        // and the shortest advertising interval.
        settingsBuilder.setConnectable(false);

        AdvertiseSettings settings = settingsBuilder.build();
        return settings;
    }

    private void init() {
        // The payload is fetched before the advertiser so that start always has advData to build
        // from.
        advData = processADVInitData();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, advertiser stays null, and every later start, stop and update call
        // checks for that.
        if (bluetoothAdapter != null)
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (bluetoothAdapter != null)
            bluetoothAdapter.isEnabled();
    }

    private void startLegacyAdvertising() {
        Log.v("ADV", "Starting Advertising");
        if (legacyCallback == null) {
            AdvertiseSettings advSettings = buildAdvertiseSettings();
            // This local shadows the field and is built from this.advData.
            AdvertiseData advData = buildAdvertiseData(this.advData);
            legacyCallback = new LegacyCallback();
            if (advertiser != null)
                advertiser.startAdvertising(advSettings, advData, legacyCallback);
        }
    }

    private void startAdvertisingSet() {
        if (advertiser != null) {
            final AdvertiseData advData = buildAdvertiseData(this.advData);
            // Legacy-mode parameters match the legacy settings; the nulls passed below mean no
            // scan response, periodic parameters or periodic data.
            AdvertisingSetParameters.Builder parameters = (new AdvertisingSetParameters.Builder())
                    .setLegacyMode(true)
                    .setConnectable(false)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                    .setScannable(false)
                    .setInterval(AdvertisingSetParameters.INTERVAL_LOW);
            // Cleared so that updates arriving before onAdvertisingSetStarted skip
            // setAdvertisingData; onAdvertisingSetStarted then sends the stored advData.
            advertisingSet = null;
            advertiser.startAdvertisingSet(parameters.build(), advData, null,null,
                    null,setCallback);
        }
    }

    /**
     * The same instance is passed to startAdvertisingSet and stopAdvertisingSet, which is how the
     * stop call identifies the set.
     */
    public AdvertisingSetCallback setCallback = new AdvertisingSetCallback() {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status) {
            super.onAdvertisingSetStarted(set, txPower, status);
            Log.v("youtube", "status = " + status + "  txPower = " + txPower);
            advertisingSet = set;
            // Sends advData, which updateAdvertisingData may have changed before the set started.
            if (set != null)
                set.setAdvertisingData(buildAdvertiseData(advData));
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            super.onAdvertisingDataSet(advertisingSet, status);
            Log.v("youtube","onAdvertisingDataSet status = "+status);
        }

        @Override
        public void onAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enable, int status) {
            super.onAdvertisingEnabled(advertisingSet, enable, status);
            // When advertising is enabled, the current advData is sent again through the stored
            // field rather than through the callback's parameter.
            if (enable) {
                AdvertiseData advert = buildAdvertiseData(advData);
                ADVClient.this.advertisingSet.setAdvertisingData(advert);
            }
        }

        @Override
        public void onAdvertisingParametersUpdated(AdvertisingSet advertisingSet, int txPower, int status) {
            super.onAdvertisingParametersUpdated(advertisingSet, txPower, status);
            Log.v("youtube","onAdvertisingParametersUpdated status = "+status+"  txPower = "+txPower);
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            super.onAdvertisingSetStopped(advertisingSet);
        }

    };

    private void stopLegacyAdvertising() {
        Log.d("ADV", "Service: Stopping Advertising");
        if (advertiser != null) {
            advertiser.stopAdvertising(legacyCallback);
            legacyCallback = null;
        }
    }

    private void stopAdvertisingSet() {
        if (advertiser != null)
            advertiser.stopAdvertisingSet(setCallback);
    }

    /**
     * running is set before advertising begins, so a second call returns at once even if no
     * advertiser exists.
     */
    public void start() {
        // start if is not already running
        if (running)
            return;
        running = true;
        // start advertisement
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            startLegacyAdvertising();
        else
            startAdvertisingSet();
    }

    /**
     * On API level 26 and above this takes the set path, matching the branch start chose.
     */
    public void stop() {
        // stop if not running
        if (!running)
            return;
        running = false;
        // stop advertisement
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            stopLegacyAdvertising();
        else
            stopAdvertisingSet();
    }

    /**
     * Update advertisement data
     *      (legacy advertisement is stopped and restarted).
     *
     * @param input     text to encode into the advertisement data
     * @return          false if not running or it could not update the advertisement
     */
    public boolean updateAdvertisingData(String input) {
        // update only if running
        if (!running)
            return false;
        // encode the input into the ADV data
        if (advertiser != null) {
            byte[] temp;
            // The hex text is decoded to bytes, and the native call turns them into the new
            // payload.
            temp = processADVData(StickBleManager.hexToBytes(input));
            // The payload is stored before it is pushed, so onAdvertisingSetStarted and
            // onAdvertisingEnabled resend the new value.
            this.advData = temp;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AdvertiseData adv_data = buildAdvertiseData(temp);
                try {
                    // If the set has not started yet, the method still reaches the final return
                    // and returns true.
                    if (advertisingSet != null)
                        advertisingSet.setAdvertisingData(adv_data);
                } catch (NullPointerException n) {
                    Log.v(LogTags.TAG, "Catch ADVSETDATASET  " + n.getMessage());
                    return false;
                }
            } else {
                // Legacy advertising has no data update, so it is stopped and started again;
                // clearing legacyCallback in the stop call is what lets the restart pass its
                // guard.
                stopLegacyAdvertising();
                startLegacyAdvertising();
            }
        } else {
            // advData is left unchanged on this path.
            return false;
        }
        return true;
    }
}
