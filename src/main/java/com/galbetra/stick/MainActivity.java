/*
 * Bridges named method calls from a host channel to Bluetooth LE sticks, NFC foreground dispatch
 * and advertising, all through the single StickBleManager and ADVClient reached via
 * DebugLog.get(). onMethodCall dispatches on the method name, reads its arguments, acts on the
 * shared manager and answers once through the result sink. Scan results arrive through
 * sendStickList, which stores them in stickList and pushes them to the host as a JSON event; later
 * "connect" calls look devices up in that list by model name. Colour and zone commands are turned
 * into byte frames, optionally AES-encrypted with encryptKey, and sent to the selected connection
 * or to every connection in turn.
 */
package com.galbetra.stick;

import tasks.PlayVideoRunnable;
import tasks.AdvColorRunnable;
import tasks.SetColorTask;

import coroutines.Contexts;
import coroutines.Coroutines;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cynerex.lumicrypt.AES;

import embedding.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import channel.MethodCallData;
import channel.MethodCallHandler;
import channel.MethodResultSink;

import core.DebugLog;

import app.ble.BleConnection;
import app.ble.StickBleManager;

import kotlin.text.StringsKt;
import text.TextUtilsKt;

import com.cynerex.ADVClient.ADVClient;

import state.StateNames;

import events.EventRecorder;

import kotlin.text.CharsKt;

/**
 * Activity that also acts as the channel's MethodCallHandler and as the BLE manager's listener
 * once scanning starts, so it shares the manager's connection list and selected index with
 * everything else that uses DebugLog.get().
 */
public final class MainActivity extends BaseActivity implements MethodCallHandler {

    /**
     * Request code passed with every runtime-permission request made in onCreate.
     */
    public final int REQUEST_CODE = 102;
    public final String encryptKey = "";
    /**
     * Playback mode chosen by "setMode"; "playYoutubeWidthADV" passes 0 to PlayVideoRunnable only
     * when this equals "funfest", and 1 for any other value, including this default.
     */
    public String mode = "solo";
    /**
     * Last device picked by "connect", or null when the requested model was not in stickList.
     */
    public BleConnection connectedDevice;
    /**
     * Latest scan list. sendStickList replaces the reference outright, and "connect" and
     * "getStickList" read from it.
     */
    public ArrayList<BleConnection> stickList = new ArrayList<BleConnection>();
    /**
     * Cleared on creation and on every disconnect; onMethodCall only ever clears it.
     */
    public final ArrayList<Object> scanResults = new ArrayList<>();


    @Override
    public final void onPause() {
        // The superclass call runs first, and dispatch is then turned off so NFC intents reach
        // this activity only while it is in the foreground, matching the enable call in onResume.
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }
    }


    /**
     * Channel used by sendStickList to push "stick:"-prefixed scan lists to the host.
     */
    public final EventRecorder eventSink = new EventRecorder();
    public final EventRecorder resultQueue = new EventRecorder();

    @Override
    public final void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

        // SINGLE_TOP routes a dispatched NFC intent back to the running instance instead of
        // starting a new activity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE keeps the PendingIntent creatable on Android versions that require an
        // explicit mutability flag.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        if (adapter != null) {
            // Null intent filters and tech lists ask the adapter to hand every discovered tag to
            // this activity while it is in front.
            adapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds whose package name ends with "stick.china" skip both the permission request and
        // the BLE feature check.
        if (!getPackageName().endsWith("stick.china")) {
            int osVersion = Build.VERSION.SDK_INT;
            // Permissions are requested only when fine location is not yet granted. API 31+ adds
            // the Bluetooth scan, advertise and connect permissions, and API 33+ also adds
            // notifications; older releases ask for location alone.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (osVersion >= Build.VERSION_CODES.S) {
                    if (osVersion >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE);
                    }
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
                }
            }

            // Use this check to determine whether BLE is supported on the device.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, "Not support Bluetooth", Toast.LENGTH_SHORT).show();
                // finish() does not return from onCreate, so the scanResults.clear() below still
                // runs on devices without BLE.
                finish();
            }
        }
        scanResults.clear();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops the shared scan, then clears the manager's activity and listener references so the
        // long-lived manager stops calling into a destroyed activity.
        DebugLog.get().bleManager().stopScan();
        StickBleManager ble = DebugLog.get().bleManager();
        ble.activity = null;
        ble.listener = null;
    }

    /**
     * Used by both "startScan" and "scanOnce". The listener is set before init and startScan so
     * results found by the first scan already reach sendStickList.
     */
    public final void startScanning(){
        Log.v("","startScan");

        DebugLog.get().bleManager().listener = this ;
        DebugLog.get().bleManager().init(this);
        DebugLog.get().bleManager().startScan();
    }

    @Override
    public final void onMethodCall(MethodCallData call, MethodResultSink resultQueue) {
        Object arguments = call.arguments;
        String method = call.method;
        if (method == null) {
            resultQueue.success(false);
            return;
        }
        switch(method) {
            // The argument is a hex string that is converted to bytes and handed to the manager's
            // sendPayload unchanged.
            case "setEncryptShowData": {
                String value = null;
                if (arguments instanceof String) {
                    value = (String) arguments;
                }
                if (value == null)
                {
                    resultQueue.success("Parameters Error");
                    break;
                }
                DebugLog.get().bleManager().sendPayload(StickBleManager.hexToBytes(value));
                resultQueue.success("");
                break;
            }
            // The argument holds lines separated by "\r\n". Lines at even indexes are hex
            // ciphertext that is decrypted and turned into a decimal string, lines at odd indexes
            // are copied through, and an empty even line ends the loop.
            case "decrypt": {
                String eventItem = null;
                if (arguments instanceof String) {
                    eventItem = (String) arguments;
                }
                if (eventItem == null)
                {
                    resultQueue.success("Parameters Error");
                    break;
                }

                // For example, "C1\r\nA\r\nC2\r\nB" gives items [C1, A, C2, B]; the output is
                // dec(C1), A, dec(C2), B, each followed by "\r\n".
                List<String> items = TextUtilsKt.split(eventItem, new String[]{"\r\n"});
                StringBuilder eventBuilder = new StringBuilder();
                for (int i = 0; i < items.size(); i++) {
                    if (i % 2 == 0) {
                        if (items.get(i).equals("")) {
                            break;
                        }
                        DebugLog.get();
                        byte[] cryptArray = StickBleManager.hexToBytes(items.get(i));
                        // Decrypts with the AES helper and encryptKey, then re-encodes the
                        // plaintext as hex so it can be parsed as a number below.
                        String dataStr = StickBleManager.toHex( AES.a().decrypt(cryptArray, StickBleManager.hexToBytes(encryptKey)));

                        String numberData = "0";
                        try {
                            String cData = dataStr.toUpperCase(Locale.ROOT);
                            cData = TextUtilsKt.split(cData, new String[]{""}).get(0);
                            CharsKt.checkRadix(16);
                            numberData =  Integer.toString(Integer.parseInt(cData, 16));
                        }
                        catch (Exception e) {
                            // A value that cannot be parsed is reported as "0"
                        }
                        eventBuilder.append(numberData + "\r\n");
                    }
                    else {
                        eventBuilder.append(items.get(i) + "\r\n");
                    }
                }
                resultQueue.success(eventBuilder.toString());
                break;
            }
            // Unlike "decrypt", the whole argument is one hex ciphertext, and the reply is the
            // decrypted bytes as a hex string with no numeric conversion.
            case "decryptNew": {
                String eventItem = null;
                if (arguments instanceof String) {
                    eventItem = (String) arguments;
                }
                if (eventItem == null)
                {
                    resultQueue.success("Parameters Error");
                    break;
                }

                DebugLog.get();
                byte[] bytes = StickBleManager.hexToBytes(eventItem);
                byte[] cryptArray = AES.a().decrypt(bytes, StickBleManager.hexToBytes(encryptKey));

                StringBuilder eventBuilder = new StringBuilder(StickBleManager.toHex( cryptArray));

                resultQueue.success(eventBuilder.toString());
                break;
            }
            case "startScan":
                startScanning();
                resultQueue.success("");
                break;
            case "stopScan":
                Log.v("","stopScan");
                DebugLog.get().bleManager().stopScan();
                resultQueue.success("");
                break;
            case "connect": {
                // The cast is unchecked, so the argument must be a String or null. Null is
                // reported as a parameter error.
                String peripheral = (String) arguments;
                if (peripheral == null)
                {
                    resultQueue.success("Parameters Error");
                    break;
                }
                BleConnection findedPeipheral = null;
                // Takes the first stick whose model equals the argument. Duplicate model names
                // therefore always resolve to the earliest entry.
                for (BleConnection data: stickList) {
                    if (Objects.equals(data.model, peripheral)) {
                        findedPeipheral = data;
                        break;
                    }
                }
                connectedDevice = findedPeipheral;
                // An unknown model still answers with an empty success, so the host cannot tell a
                // miss from a connect request.
                if (connectedDevice == null) {
                    resultQueue.success("");
                    break;
                }
                DebugLog.get().bleManager().init(this);
                DebugLog.get().bleManager().addDevice(connectedDevice);

                // Every connection, not only the one just added, is pointed back at this activity.
                for (BleConnection element : DebugLog.get().bleManager().connections) {
                    element.activity = this;
                }

                resultQueue.success("");
                break;
            }
            case "getConnectedDeviceList": {
                // Builds a JSON array such as [{"name":"M1","state":"label","rssi":-60}]. A length
                // above 1 means at least one object follows the opening bracket, so a comma is
                // inserted only between objects.
                StringBuilder concatAlias = new StringBuilder();
                concatAlias.append("[");
                for (BleConnection connection: DebugLog.get().bleManager().connections) {
                    if (concatAlias.length() > 1) {
                        concatAlias.append(",");
                    }
                    concatAlias.append("{\"name\":\"");
                    concatAlias.append(connection.model);
                    concatAlias.append("\",\"state\":\"");
                    concatAlias.append(StateNames.label(connection.state));
                    concatAlias.append("\",\"rssi\":");
                    concatAlias.append(connection.rssi);
                    concatAlias.append("}");
                }
                concatAlias.append("]");

                resultQueue.success(concatAlias.toString());
                break;
            }
            // Both method names share one path that tears down every connection.
            case "disConnect":
            case "disConnectAll": {
                scanResults.clear();
                StickBleManager bleManager= DebugLog.get().bleManager();
                DebugLog.trace();
                ArrayList<BleConnection> connections = bleManager.connections;
                int count = connections.size();
                // Close every GATT connection that is still open
                for (int i = 0; i < count; i++) {
                    BleConnection element = connections.get(i);
                    // A connection is closed only when its state is not 6, the manager still has
                    // an activity, and both the GATT handle and the device are present. Its GATT
                    // is disconnected, closed and nulled, its state becomes 6, and its listener is
                    // told of state 8.
                    if (element.state != 6 && bleManager.activity != null) {
                        DebugLog.trace();
                        BluetoothGatt gatt = element.gatt;
                        if (gatt != null && element.device != null) {
                            gatt.disconnect();
                            element.gatt.close();
                            element.gatt = null;
                            element.state = 6;
                            DebugLog.trace();
                            DebugLog.trace();
                            StickBleManager owner = element.listener;
                            if (owner != null) {
                                owner.onStateChanged(element, 8);
                            }
                        }
                    }
                    DebugLog.trace();
                    DebugLog.trace();
                }

                // After the loop, the selection is reset to -1 and the manager's connection and
                // scan lists are emptied, whether or not each GATT was actually closed.
                bleManager.selectedIndex = -1;
                connections.clear();
                bleManager.scanResults.clear();
                DebugLog.trace();
                DebugLog.trace();
                resultQueue.success("");
                break;
            }
            // Produces the same JSON shape as "getConnectedDeviceList", but from stickList. An
            // empty list gives "[]".
            case "getStickList": {
                StringBuilder concatAliases = new StringBuilder();
                concatAliases.append("[");
                StringBuilder entries = new StringBuilder();
                for (int i = 0; i< stickList.size(); i++) {
                    if (!entries.toString().equals("")) {
                        entries.append(",");
                    }
                    entries.append("{\"name\":\"");
                    entries.append(stickList.get(i).model);
                    entries.append("\",\"state\":\"");
                    entries.append(StateNames.label(stickList.get(i).state));
                    entries.append("\",\"rssi\":");
                    entries.append(stickList.get(i).rssi);
                    entries.append("}");
                }

                concatAliases.append(entries);
                concatAliases.append("]");
                resultQueue.success(concatAliases.toString());
                break;
            }
            case "advColor": {
                String value = null;
                if (arguments instanceof String) {
                    value = (String) arguments;
                }
                if (value == null)
                {
                    resultQueue.success("Parameters Error");
                    break;
                }

                (new Handler(Looper.getMainLooper())).post(new AdvColorRunnable(value,0, this));
                resultQueue.success("");
                break;
            }
            case "": {
                // Stops the running advertising set and clears the running flag. If nothing is
                // running, it only replies.
                ADVClient holder = DebugLog.get().advertiser();
                if (holder.running) {
                    holder.running = false;
                    BluetoothLeAdvertiser advertiser = holder.advertiser;
                    if (advertiser != null) {
                        advertiser.stopAdvertisingSet(holder.setCallback);
                    }
                }
                resultQueue.success("");
                break;
            }
            case "startADV": {
                ADVClient holder = DebugLog.get().advertiser();
                // The running flag is set even when no advertiser is available, so a later call
                // does nothing until advertising is stopped again.
                if (!holder.running) {
                    holder.running = true;
                    if (holder.advertiser != null) {
                        // Starts a legacy, scannable advertising set at high TX power and medium
                        // interval with the holder's data. advertisingSet is cleared before the
                        // new set starts.
                        AdvertiseData data = ADVClient.buildAdvertiseData(holder.advData);
                        AdvertisingSetParameters.Builder builder = new AdvertisingSetParameters.Builder();
                        builder.setLegacyMode(true);
                        builder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH);
                        builder.setScannable(true);
                        builder.setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM);
                        holder.advertisingSet = null;
                        holder.advertiser.startAdvertisingSet(builder.build(), data, null, null, null, holder.setCallback);
                    }
                }
                resultQueue.success("");
                break;
            }
            case "setColorString": {
                String value = null;
                if (arguments instanceof String) {
                    value = (String) arguments;
                }
                if (value == null)
                {
                    resultQueue.success(false);
                    break;
                }
                // An 8-character value loses its first two characters, so "FF112233" becomes
                // "#112233" and is sent as RGB. Other lengths go to Color.parseColor as given,
                // which throws IllegalArgumentException on a malformed string.
                if (value.length() == 8)
                {
                    value = value.substring(2);
                }
                sendColor(Color.parseColor("#" + value), 0, 0);
                resultQueue.success("");
                break;
            }
            case "setHueSaturation":
                resultQueue.success("no impletement yet");
                break;
            case "setZoneCode": {
                List<String> activateList;
                // Expects a list of [hex zone code, device model]. Fewer than two elements, or an
                // argument that is not a list, answers false.
                if (arguments instanceof List<?>) {
                    activateList = (List) arguments;
                    if (activateList == null || activateList.size() < 2) {
                        resultQueue.success(false);
                        break;
                    }

                    boolean flag = false;
                    // Each connection whose model matches gets the zone code sent through the
                    // manager, so duplicate models cause repeated sends. The reply is true if any
                    // model matched, even when nothing was sent.
                    for (BleConnection device : DebugLog.get().bleManager().connections) {
                        if (Objects.equals(device.model, activateList.get(1))) {
                            zoneSelected = true;
                            byte[] relayCode = StickBleManager.hexToBytes(activateList.get(0));
                            StickBleManager bleManager = DebugLog.get().bleManager();
                            DebugLog.trace();
                            DebugLog.trace();
                            if (bleManager.connections.isEmpty()) {
                                DebugLog.trace();
                                DebugLog.trace();
                            } else if (relayCode.length % 16 == 0 && relayCode.length <= 1168) {
                                ArrayList<byte[]> packets = new ArrayList<>();
                                // Six empty packets (1 + 4 + 1) always go ahead of the data
                                // chunks.
                                packets.add(new byte[]{});
                                ArrayList<byte[]> headerPackets = new ArrayList<>();
                                for (int i = 0; i < 4; i++) {
                                    headerPackets.add(new byte[]{});
                                }
                                packets.addAll(headerPackets);
                                packets.add(new byte[]{});
                                // Split the zone code into 16-byte chunks, each prefixed with 0xAA and its index
                                int chunkCount = (int) Math.ceil(relayCode.length / 16.0);
                                for (int chunk = 0; chunk < chunkCount; chunk++) {
                                    String header = StickBleManager.toHex(new byte[]{(byte) 0xAA, (byte) chunk, 0, 0});
                                    int offset = chunk * 16;
                                    if (relayCode.length - offset >= 16) {
                                        packets.add(StickBleManager.hexToBytes(header.concat(StickBleManager.toHex(Arrays.copyOfRange(relayCode, offset, offset + 16)))));
                                    } else {
                                        packets.add(StickBleManager.hexToBytes(header.concat(StickBleManager.toHex(Arrays.copyOfRange(relayCode, offset,
                                                relayCode.length - offset + offset)))));
                                    }
                                }
                                if (packets.isEmpty()) {
                                    DebugLog.trace();
                                    DebugLog.trace();
                                } else {
                                    "".concat(StickBleManager.toHex(relayCode));
                                    DebugLog.trace();
                                    bleManager.sendDeviceList(packets);
                                }
                            } else {
                                DebugLog.trace();
                                DebugLog.trace();
                            }
                            flag = true;
                        }
                    }
                    resultQueue.success(flag);
                }
                else {
                    resultQueue.success(false);
                }
                break;
            }
            // Sends request headers AA 50 00 00 through AA 98 00 00, which is 73 packets and
            // matches the 73-chunk limit of "setZoneCode". The reply is an empty success either
            // way.
            case "getZoneCode": {
                StickBleManager bleManager = DebugLog.get().bleManager();

                DebugLog.trace();
                DebugLog.trace();
                if (bleManager.connections.isEmpty()) {
                    DebugLog.trace();
                    DebugLog.trace();
                }
                else {
                    ArrayList<byte[]> deviceList = new ArrayList<>();
                    for (int i = 0x50 ; i <= 0x98 ; i++) {
                        deviceList.add(new byte[]{(byte) 0xAA, (byte) i, 0, 0});
                    }
                    DebugLog.trace();
                    bleManager.sendDeviceList(deviceList);
                }
                resultQueue.success("");
                break;
            }
            case "scanOnce":
                startScanning();
                resultQueue.success("");
                break;
            case "setColorStringWithModeAndFreq": {

                // Expects [colour string, mode index, optional frequency index]. A mode or
                // frequency that is not an Integer becomes 0, and a missing colour string answers
                // with a PARAMETERS_ERROR error.
                List<Object> tempList = null;
                if (arguments instanceof List<?>) {
                    tempList = (List)arguments;
                }
                else {
                    resultQueue.success(false);
                    return;
                }
                if (tempList == null || tempList.size() < 2) {
                    resultQueue.success(false);
                    return;
                }

                try {
                    String color =  tempList.get(0) instanceof String? (String) tempList.get(0) : null;
                    int modeIndex =  tempList.get(1) instanceof Integer? (Integer) tempList.get(1) : 0 ;
                    int freqIndex =  tempList.size() > 2 && tempList.get(2) instanceof Integer? (Integer) tempList.get(2) : 0;

                    if (color == null) {
                        resultQueue.error("PARAMETERS_ERROR", "Color string is missing", null);
                        break;

                    }
                    // SetColorTask runs on the IO dispatcher, and the call answers immediately
                    // without waiting for it to finish.
                    Coroutines.launch(
                            Coroutines.scopeOf(Contexts.IO),
                            null,
                            new SetColorTask(this, color, modeIndex, freqIndex, null),
                            3
                    );
                    resultQueue.success("");
                }
                catch (Exception e) {
                    String error = "Type casting failed: " + e.getMessage();
                    resultQueue.error("TYPE_ERROR", error, null);
                }
                break;
            }
            case "getBatteryPower": {
                StickBleManager batteryManager = DebugLog.get().bleManager();
                if (!batteryManager.connections.isEmpty()) {
                    // An empty payload is broadcast only when something is connected. The reply is
                    // true regardless.
                    batteryManager.broadcast(new byte[]{}, false);
                }
                resultQueue.success(true);
                break;
            }
            case "setControlALL": {
                StickBleManager bleManager = DebugLog.get().bleManager();
                if (bleManager.connections.size() > 0) {
                    // Index -1 selects all devices, which is the value sendColor checks to
                    // broadcast colours to every connection.
                    bleManager.selectDevice(-1);
                }
                resultQueue.success("");
                break;
            }
            case "setControlDevice": {
                String deviceName =  (String) arguments;
                if (deviceName == null) {
                    resultQueue.success("Parameters Error");
                    break;
                }
                BleConnection target = null;
                // First resolves the model name to a connection, then searches the manager's list
                // by device address for that connection's index. If nothing matches, selectedIndex
                // stays unchanged.
                for (BleConnection item : DebugLog.get().bleManager().connections) {
                    if (Objects.equals(item.model, deviceName)) {
                        target = item;
                        break;
                    }
                }

                StickBleManager bleManager = DebugLog.get().bleManager();
                int i = 0;
                while (i < bleManager.connections.size()) {
                    if (target != null && target.device.getAddress().equals(bleManager.connections.get(i).device.getAddress())) {
                        bleManager.selectedIndex = i;
                        Log.v("StickClient","select index " + bleManager.selectedIndex);
                        break;
                    }
                    i++;
                }

                resultQueue.success("");
                break;
            }
            case "controlDeviceSelect": {
                // The cast is unchecked, so the argument must be an Integer or null. The value
                // goes to selectDevice without a range check.
                Integer controlIndex =  (Integer) arguments;
                if (controlIndex == null) {
                    resultQueue.success("Parameters Error");
                    break;
                }

                DebugLog.get().bleManager().selectDevice(controlIndex);
                resultQueue.success("");

                break;
            }
            case "setBrightness":
                resultQueue.success("no impletement yet");
                break;
            case "playYoutubeWidthADV": {
                String videoID = null;
                if (arguments instanceof String) {
                    videoID = (String)arguments;
                }
                // mode picks the playback variant, 0 for "funfest" and 1 otherwise, while
                // "playYoutubeWidthStick" below always uses 2. All three post to the main looper.
                if (videoID == null) {
                    resultQueue.success("Parameters Error");
                } else {
                    System.out.print(mode);
                    if(mode.equals("funfest")) {
                        (new Handler(Looper.getMainLooper())).post(new PlayVideoRunnable(videoID, 0));
                    } else {
                        (new Handler(Looper.getMainLooper())).post(new PlayVideoRunnable(videoID, 1));
                    }
                    resultQueue.success("");
                }
                break;
            }
            case "playYoutubeWidthStick": {

                String videoUrl;

                if (arguments instanceof String) {
                    videoUrl = (String)arguments;
                }
                else {
                    videoUrl = null;
                }

                if (videoUrl == null) {
                    resultQueue.success("Parameters Error");
                } else {
                    (new Handler(Looper.getMainLooper())).post(new PlayVideoRunnable(videoUrl, 2));
                    resultQueue.success("");
                    break;
                }
                break;
            }
            case "setMode": {
                String setModeStr = null;
                if (arguments instanceof String) {
                    setModeStr = (String) arguments;
                }

                if (setModeStr == null) {
                    resultQueue.success("Parameters Error");
                    break;
                }

                // Any string is accepted as the new mode; only "funfest" changes how
                // playYoutubeWidthADV behaves.
                mode = setModeStr;
                resultQueue.success("");
                break;
            }
            default:
                resultQueue.success(false);
        }
    }

    /**
     * Called with fresh scan results. Stores the list by reference, so later changes the caller
     * makes to it show up in "connect" and "getStickList".
     */
    public final void sendStickList(ArrayList<BleConnection> devices) {
        stickList = devices;


        StringBuilder deviceBuilder = new StringBuilder();
        deviceBuilder.append("[");
        int index = 0;
        for (BleConnection bleConnection : stickList) {
            if (index > 0) deviceBuilder.append(',');
            deviceBuilder.append("{\"name\":\"" + bleConnection.model + "\",\"state\":\"" + StateNames.label(bleConnection.state) + "\",\"rssi\":" + bleConnection.rssi + "}");
            index++;
        }
        deviceBuilder.append("]");
        // The host receives "stick:" followed by the JSON array, for example
        // stick:[{"name":"M1","state":"label","rssi":-60}].
        eventSink.sendEvent(this, "stick:" + deviceBuilder.toString());
    }

    /**
     * Set to true by "setZoneCode" when a connection's model matches; this class never clears it.
     */
    public boolean zoneSelected;

    public final void logUnknown(){
        System.out.print("??");
    }

    /**
     * Does nothing while no device is connected. Otherwise the colour goes either to every
     * connection in turn (selectedIndex -1) or only to the selected one.
     */
    public final void sendColor(int color, int brightness, int frequency) {
        if (DebugLog.get().bleManager().connections.size() == 0){
            return;
        }
        // Only the RGB channels are extracted, so the alpha byte of color is dropped.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Each model name is tested against these entries to choose between the encrypted 16-byte
        // frame and the plain 10-byte frame.
        String[] detailModelInfo = {"","","","",""};

        StickBleManager detailBleManager = DebugLog.get().bleManager();

        Log.v("StickClient","currentControlIndex index " + detailBleManager.selectedIndex);


        if(detailBleManager.selectedIndex == -1) {
            int count = DebugLog.get().bleManager().connections.size();
            for (int idx = 0; idx < count; idx++) {
                // Selecting each index before sending makes sendCommand and sendColorData target
                // that one connection. Selection is reset to -1 after the loop so all-device mode
                // survives the call.
                DebugLog.get().bleManager().selectDevice(idx);

                String modelName = DebugLog.get().bleManager().connections.get(idx).model;
                boolean hasInfo = false;
                for (int j = 0; j < 5; j++) {
                    if ( StringsKt.contains( modelName, detailModelInfo[j], false)) {
                        hasInfo = true;
                        break;
                    }
                }
                if (hasInfo) {
                    StickBleManager.hexToBytes("");
                    // Encrypted frame layout: R, G, B, FF, brightness, frequency, then ten zero
                    // bytes, all encrypted with encryptKey before sending.
                    byte[] colorBytes = new byte[16];
                    colorBytes[0] = (byte) r;
                    colorBytes[1] = (byte) g;
                    colorBytes[2] = (byte) b;
                    colorBytes[3] = StickBleManager.hexToBytes("FF")[0];
                    colorBytes[4] = (byte) brightness;
                    colorBytes[5] = (byte) frequency;
                    byte[] colourArray = StickBleManager.hexToBytes(StickBleManager.toHex(colorBytes));
                    byte[] valueArray = StickBleManager.hexToBytes(encryptKey);
                    String encrypted = StickBleManager.toHex( AES.a().encrypt(colourArray, valueArray));
                    byte[] encryptedArray = StickBleManager.hexToBytes(encrypted);

                    DebugLog.get().bleManager().sendCommand(encryptedArray);
                } else {
                    // Plain frame layout: R, G, B, FF, frequency, brightness, then four zeros.
                    // Frequency and brightness sit in the opposite order from the encrypted frame.
                    byte[] buffer = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    buffer[0] = (byte) r;
                    buffer[1] = (byte) g;
                    buffer[2] = (byte) b;
                    buffer[3] = StickBleManager.hexToBytes("FF")[0];
                    buffer[4] = (byte) frequency;
                    buffer[5] = (byte) brightness;
                    DebugLog.get().bleManager().sendColorData(buffer);
                }
            }

            StickBleManager allManager = DebugLog.get().bleManager();
            allManager.selectDevice(-1);

        } else {

            StickBleManager currentManager = DebugLog.get().bleManager();
            Log.v("StickClient","currentControlIndex index " + currentManager.selectedIndex);
            // selectedIndex must be a valid index into connections here; any value other than -1
            // that is out of range makes get() throw IndexOutOfBoundsException.
            BleConnection selectedConnection = DebugLog.get().bleManager().connections.get(currentManager.selectedIndex);
            String modelName = selectedConnection.model;
            boolean hasInfo = false;
            for (int j = 0; j < 5; j++) {
                if ( StringsKt.contains( modelName, detailModelInfo[j], false)) {
                    hasInfo = true;
                    break;
                }
            }
            if (hasInfo) {
                StickBleManager.hexToBytes("");

                byte[] colorBytes = new byte[16];
                colorBytes[0] = (byte) r;
                colorBytes[1] = (byte) g;
                colorBytes[2] = (byte) b;
                colorBytes[3] = StickBleManager.hexToBytes("FF")[0];
                colorBytes[4] = (byte) brightness;
                colorBytes[5] = (byte) frequency;


                byte[] colourArray = StickBleManager.hexToBytes(StickBleManager.toHex(colorBytes));
                byte[] valueArray = StickBleManager.hexToBytes(encryptKey);
                String encrypted = StickBleManager.toHex( AES.a().encrypt(colourArray, valueArray));
                byte[] encryptedArray = StickBleManager.hexToBytes(encrypted);


                DebugLog.get().bleManager().sendCommand(encryptedArray);
            } else {
                // Same plain 10-byte layout as the all-devices branch, sent only to the selected
                // connection.
                byte[] buffer = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                buffer[0] = (byte) r;
                buffer[1] = (byte) g;
                buffer[2] = (byte) b;
                buffer[3] = StickBleManager.hexToBytes("FF")[0];
                buffer[4] = (byte) frequency;
                buffer[5] = (byte) brightness;
                DebugLog.get().bleManager().sendColorData(buffer);
            }
        }

    }

    public static final int DEFAULT_INDEX = 0;
}
