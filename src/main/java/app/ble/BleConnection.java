package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galbetra.stick.MainActivity;

import core.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * State for one connection. A transfer sends one queued command at a time, and each write is
 * followed by a read whose reply calls sendNext.
 */
public final class BleConnection {

	// =============================================================
	// BLE UUIDs
	// =============================================================
	public final UUID serviceUuid = UUID.fromString("00007610-0000-1000-8000-00805f9b34fb");
	public final UUID writeUuid = UUID.fromString("00007613-0000-1000-8000-00805f9b34fb");
	public final UUID readUuid = UUID.fromString("00007612-0000-1000-8000-00805f9b34fb");
	public final UUID encWriteUuid = UUID.fromString("00007616-0000-1000-8000-00805f9b34fb");
	public final UUID descriptorUuid = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

	// =============================================================
	// State
	// =============================================================
	public int retryAttempt = 0;
	public boolean keepRetries = false;
	public boolean sending = false;
	public boolean readPending = false;
	public int deviceVersion = 0;
	public int sendIndex = 0;
	public String zcCodeBuffer = "";
	/**
	 * Holds byte[] commands, and null means no transfer is active.
	 */
	public ArrayList sendQueue;

	// =============================================================
	// References
	// =============================================================
	public final BleGattCallback gattCallback;

	/**
	 * Static, so these are shared by all instances and the last resolved value wins.
	 */
	public static BluetoothGattCharacteristic writeCharacteristic;
	public static BluetoothGattCharacteristic readCharacteristic;
	public static BluetoothGattCharacteristic encWriteCharacteristic;
	public static BluetoothGattService primaryService;

	// =============================================================
	// Timeout management
	// =============================================================
	public Handler timeoutHandler;
	public long lastActivityTime;
	public GattTimeoutRunnable timeoutTask;

	public String model;
	public int state;                        // connection state identifier
	public int rssi;                         // the latest RSSI that a scan reported
	public boolean awaitingPowerAck;            // set when the queue starts with a power command
	public int status;
	public MainActivity activity;
	public BluetoothDevice device;
	public BluetoothGatt gatt;
	public StickBleManager listener;
	public WeakReference activityRef;
	public byte[] pendingData;
	/**
	 * Compared with toHex output, which the header checks show to be upper case, so this must stay
	 * 32 upper-case hex characters.
	 */
	public final String cipherKey = "F9578D61AB8F94B555301ECA60155754";

	// Descriptor write buffer
	public final BluetoothGattDescriptor[] pendingDescriptors = new BluetoothGattDescriptor[8];
	public int descriptorCount = 0;


	public BleConnection() {
		this.gattCallback = new BleGattCallback(this);
	}

	// =============================================================
	// connect(Activity)
	// =============================================================

	public final void connect(Activity curActivity) {
		DebugLog.trace();

		// Set state to 4 (connecting)
		this.state = 4;
		StickBleManager listener = this.listener;
		if (listener != null) {
			listener.onStateChanged(this, 4);
		} else {
			DebugLog.trace();
		}

		// Resolve device from adapter using current address
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// device must already be set, because its address is re-resolved through the default
		// adapter.
		String address = this.device.getAddress();
		this.device = adapter.getRemoteDevice(address);
		DebugLog.trace();

		// Store Activity in WeakReference
		this.activityRef = new WeakReference(curActivity);

		// Clear retry count unless retries are kept
		if (!this.keepRetries) {
			this.retryAttempt = 0;
		}
		this.keepRetries = false;

		// Connect
		Log.v("ADV", "走O的連線");
		// autoConnect false gives a direct connection attempt.
		this.device.connectGatt(curActivity, false, this.gattCallback, BluetoothDevice.TRANSPORT_AUTO);
		DebugLog.trace();
	}

	// =============================================================
	// scheduleTimeout()
	// Posts the timeout task after 3000ms on the main looper
	// =============================================================

	public final void scheduleTimeout() {
		// Cancel existing first
		this.cancelTimeout();

		// Create handler if needed
		if (this.timeoutHandler == null) {
			this.timeoutHandler = new Handler(Looper.getMainLooper());
		}

		// Create task
		GattTimeoutRunnable task = new GattTimeoutRunnable(24, this);
		this.timeoutTask = task;

		// Post with try-catch on NPE
		try {
			this.timeoutHandler.postDelayed(task, 3000L);
		} catch (NullPointerException ex) {
			ex.getMessage();
			DebugLog.trace();
			StickBleManager listener = this.listener;
			if (listener != null) {
				listener.onStateChanged(this, 7);
			}
		}
	}

	// =============================================================
	// reset()
	// Clears the send queue and all transfer flags
	// =============================================================

	public final void reset() {
		DebugLog.trace();

		DebugLog.trace();

		// Reset all flags
		this.sendQueue = null;
		this.sending = false;
		this.readPending = false;
		this.awaitingPowerAck = false;
		this.lastActivityTime = -1L;

		DebugLog.trace();
	}

	// =============================================================
	// sendNext()
	// Sends the next queued command; notifies the listener when the queue is exhausted
	// =============================================================

	public final void sendNext() {
		DebugLog.trace();

		DebugLog.trace();

		// Check sendQueue bounds
		if (this.sendQueue != null && this.sendQueue.size() > this.sendIndex) {
			// Get value and send
			byte[] data = (byte[]) this.sendQueue.get(this.sendIndex);
			Log.v("ADV", "send data " + StickBleManager.toHex(data));

			// Increment index
			this.sendIndex++;

			// Schedule timeout and write
			this.scheduleTimeout();
			this.writeData(this.writeUuid, data);

			DebugLog.trace();
			return;
		}

		// List is exhausted or null — finish up
		this.sendQueue = null;

		// Event 10 fires only for transfers writeArray started. A1 or A2 clear sending first,
		// which suppresses it.
		if (this.sending) {
			this.sending = false;
			DebugLog.trace();
			StickBleManager listener = this.listener;
			if (listener != null) {
				listener.onStateChanged(this, 10);
			}
		}

		DebugLog.trace();
	}

	// =============================================================
	// cancelTimeout()
	// Removes pending callbacks and clears timeoutTask
	// =============================================================

	public final void cancelTimeout() {
		Handler handler = this.timeoutHandler;
		if (handler != null && this.timeoutTask != null) {
			handler.removeCallbacksAndMessages(null);
			this.timeoutTask = null;
		}
	}

	// =============================================================
	// writeArray(ArrayList bytesList)
	// Starts sending a new command queue unless one is still in progress
	// =============================================================

	public final void writeArray(ArrayList bytesList) {
		if (this.device == null) {
			Log.v("writeArrayValue", "mDevice is null");
			return;
		}
		if (this.gatt == null) {
			Log.v("writeArrayValue", "mGatt is null");
			return;
		}

		// While unsent entries remain, the new list is dropped and 9 is reported.
		if (this.sendQueue != null && this.sendIndex < this.sendQueue.size()) {
			StickBleManager listener = this.listener;
			if (listener != null) {
				listener.onStateChanged(this, 9);
				return;
			}
			return;
		}

		this.sendIndex = 0;
		this.sending = true;
		this.sendQueue = bytesList;

		// bytesList must be non-empty, since get(0) throws otherwise.
		byte[] firstCmd = Arrays.copyOf((byte[]) bytesList.get(0), 2);
		byte[] osBytes = Arrays.copyOfRange(firstCmd, 0, 1);
		byte[] modeBytes = Arrays.copyOfRange(firstCmd, 1, 2);

		// A leading 55 00 command is never written: the index starts at 1, and awaitingPowerAck
		// makes the next A0 reply decide the following step.
		if (StickBleManager.toHex(osBytes).equals("55") &&
				StickBleManager.toHex(modeBytes).equals("00")) {
			this.sendIndex++;
			this.awaitingPowerAck = true;
			Log.v("ADV", "first send power command");
		}

		this.sendNext();
	}

	// =============================================================
	// writeData(UUID, byte[] content)
	// Resolves the characteristic, defers the data while a read is pending, writes via GATT
	// =============================================================

	public final void writeData(UUID uuid, byte[] data) {
		DebugLog.trace();

		BluetoothGattCharacteristic ch;
		try {
			boolean selectEnc = uuid.toString().equals(this.encWriteUuid.toString());
			if (selectEnc) {
				ch = this.gatt.getService(this.serviceUuid)
						.getCharacteristic(this.encWriteUuid);
				encWriteCharacteristic = ch;
			} else {
				ch = this.gatt.getService(this.serviceUuid)
						.getCharacteristic(this.writeUuid);
				writeCharacteristic = ch;
			}
		} catch (NullPointerException ex) {
			ex.getMessage();
			DebugLog.trace();
			this.reset();
			StickBleManager listener = this.listener;
			if (listener != null) {
				listener.onStateChanged(this, 16);
			}
			return;
		}

		// Check readPending
		if (this.readPending) {
			this.pendingData = data;
			return;
		}

		// Validate device and gatt
		if (this.device == null || this.gatt == null) {
			return;
		}

		DebugLog.trace();
		ch.setValue(data);
		// Armed before the write so that the write callback's cancelTimeout finds it.
		this.scheduleTimeout();
		this.gatt.writeCharacteristic(ch);
		this.pendingData = null;
		if (ch != encWriteCharacteristic) {
			this.readPending = false;
		}
		DebugLog.trace();
	}

}
