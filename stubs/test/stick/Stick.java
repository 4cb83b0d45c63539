// Stand-in for a light stick, a device that is not rebuilt here. It advertises to the phone's
// scans and, once the app connects, offers the stick's GATT service through Robolectric's shadows.
// It records each write and answers it with the next reply it was given (the last one stays);
// like a real stack it hands the app its callbacks later, on the main looper.
package stick;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Stick {
    public final BluetoothDevice device;
    /** Each write as the characteristic's short UUID and the bytes in hex, e.g. "7613 AAA2...". */
    public final List<String> writes = new ArrayList<>();
    public BluetoothGatt gatt;
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private BluetoothGattCharacteristic answer;

    public Stick(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Advertises once: the scan result reaches every scan that is running. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** What the stick answers to its next writes, in order; the last one stays. */
    public void reply(byte[]... answers) {
        replies.clear();
        replies.addAll(Arrays.asList(answers));
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(uuid("7610"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("7613"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        answer = withDescriptor(uuid("7612"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(answer);
        service.addCharacteristic(withDescriptor(uuid("7616"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic withDescriptor(UUID uuid, int properties, int permissions) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2901"), BluetoothGattDescriptor.PERMISSION_READ));
        return characteristic;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    /** Sits between Robolectric's GATT and the app's callback. */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        /** A closed GATT hears nothing more, as on a phone. */
        private void later(BluetoothGatt g, Runnable callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(g).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(g, () -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(g, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writes.add(characteristic.getUuid().toString().substring(4, 8) + " " + hex(characteristic.getValue()));
            if (replies.size() > 1) {
                answer.setValue(replies.poll());
            } else if (!replies.isEmpty()) {
                answer.setValue(replies.peek());
            }
            later(g, () -> app.onCharacteristicWrite(g, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            later(g, () -> app.onCharacteristicRead(g, characteristic, status));
        }
    }
}
