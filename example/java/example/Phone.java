package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ble.StickBleManager;

import channel.MethodCallData;
import channel.MethodResultSink;

import com.cynerex.ADVClient.ADVClient;
import com.galbetra.stick.MainActivity;

import coroutines.Contexts;

import core.DebugLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Dart side's part of the app: a phone with Bluetooth LE (adapter on, the BLE feature, the
 * permissions granted) on which Android starts MainActivity, and the method calls it sends.
 */
public final class Phone {
    public final MainActivity app;

    private Phone(MainActivity app) {
        this.app = app;
    }

    public static Phone start() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        freshServices(adapter);
        return new Phone(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * The app keeps its manager and advertiser for the whole process; each start here is a new
     * process for them, on this phone's Bluetooth.
     */
    private static void freshServices(BluetoothAdapter adapter) {
        StickBleManager manager = DebugLog.get().bleManager();
        manager.connections.clear();
        manager.listener = null;
        manager.activity = null;
        manager.scanning = false;
        manager.scanner = null;
        manager.scanResults = null;
        manager.adapter = null;
        manager.bluetoothManager = null;
        manager.handler = null;
        manager.timeoutTask = null;
        manager.selectedIndex = -1;
        ADVClient advertiser = DebugLog.get().advertiser();
        advertiser.advertiser = adapter.getBluetoothLeAdvertiser();
        advertiser.running = false;
        advertiser.advertisingSet = null;
    }

    /** Sends one method call and lets the app work through it; returns what came back. */
    public Answer call(String method, Object arguments) {
        Answer answer = new Answer();
        app.onMethodCall(new MethodCallData(method, arguments), answer);
        settle();
        return answer;
    }

    /** Waits for the background tasks, then runs what is due on the main looper. */
    public void settle() {
        try {
            Contexts.IO.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Dart side got back for one call. */
    public static final class Answer implements MethodResultSink {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            errorCode = "notImplemented";
        }

        @Override
        public String toString() {
            if (!answered) {
                return "(no answer)";
            }
            return errorCode == null ? String.valueOf(value) : "error " + errorCode + ": " + errorMessage;
        }
    }
}
