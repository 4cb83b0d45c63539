/*
 * Receives Android GATT callbacks for one BleConnection and drives its state by changing that
 * object's fields and calling its methods. A successful connect requests an MTU, whose callback
 * starts service discovery; discovery caches the service's characteristics in BleConnection's
 * static fields and queues indication descriptors, which onDescriptorWrite then writes one per
 * callback. Each plain command write is followed by a read of the read characteristic, and
 * onCharacteristicRead decodes the reply by its first byte, usually by calling sendNext for the
 * next queued command. Replies reach the listener as integer codes and reach MainActivity's
 * eventSink as text events.
 */
package app.ble;

import errors.ProtocolError;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import actions.DelayedAction;

import com.galbetra.stick.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import core.DebugLog;
import tasks.CipherUpdateTask;

public final class BleGattCallback extends BluetoothGattCallback {

	public final BleConnection connection;

	public BleGattCallback(BleConnection connection) {
		this.connection = connection;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		super.onConnectionStateChange(gatt, status, newState);
		BleConnection ble = this.connection;
		ble.cancelTimeout();
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			ble.retryAttempt = 0;
			ble.state = 5;
			gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
			// The requestMtu result arrives in onMtuChanged, which starts service discovery, so
			// discovery waits until the MTU exchange ends.
			gatt.requestMtu(517);
			ble.reset();
			DebugLog.trace();
			return;
		}
		gatt.close();
		// Retries only while the state is still 4 (set by connect) and fewer than three attempts
		// were made; the delay grows by 300 ms per attempt, giving 300, 600 and 900 ms.
		if (ble.state == 4 && ble.retryAttempt < 3) {
			ble.retryAttempt++;
			DebugLog.trace();
			Activity act = ble.activityRef != null ? (Activity) ble.activityRef.get()
					: null;
			// If the activity was garbage collected, no retry is posted and the code falls through
			// to report the disconnect.
			if (act != null) {
				long delay = 300L * ble.retryAttempt;
				DebugLog.trace();
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 25, act), delay);
				return;
			}
		}
		if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) { // GATT_ERROR
			ble.state = 6;
			DebugLog.trace();
			StickBleManager listener = ble.listener;
			if (listener != null) {
				listener.onStateChanged(ble, 6);
			}
		} else if (status == BluetoothGatt.GATT_FAILURE && newState == BluetoothProfile.STATE_DISCONNECTED) {
			ble.state = 6;
			DebugLog.trace();
			StickBleManager listener = ble.listener;
			if (listener != null) {
				listener.onStateChanged(ble, 7);
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			ble.state = 6;
			DebugLog.trace();
			StickBleManager listener = ble.listener;
			if (listener != null) {
				listener.onStateChanged(ble, 6);
			}
		}
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		Log.v("ADV", "發現服務" + status);
		List<BluetoothGattService> services = gatt.getServices();
		BleConnection ble = this.connection;
		// Descriptors go into the shared pendingDescriptors buffer at descriptorCount, which this
		// method only increments.
		BluetoothGattDescriptor[] descs = ble.pendingDescriptors;
		UUID uuid = ble.descriptorUuid;
		ble.gatt = gatt;

		for (BluetoothGattService service : services) {
			// UUIDs are matched by their string form; services other than serviceUuid are skipped.
			if (!service.getUuid().toString().equals(ble.serviceUuid.toString())) {
				continue;
			}
			BleConnection.primaryService = service;
			Log.v("ADV", "發現服務" + BleConnection.primaryService.getUuid().toString());
			for (BluetoothGattCharacteristic chara : BleConnection.primaryService.getCharacteristics()) {
				if (chara.getUuid().toString().equals(ble.writeUuid.toString())) {
					BleConnection.writeCharacteristic = chara;
					for (BluetoothGattDescriptor desc : BleConnection.writeCharacteristic.getDescriptors()) {
						Log.v("ADV", "發現des" + desc.getUuid().toString());
					}
					Log.v("ADV", "發現Write" + BleConnection.writeCharacteristic.getUuid().toString());
					continue;
				}
				if (chara.getUuid().toString().equals(ble.readUuid.toString())) {
					BleConnection.readCharacteristic = chara;
					// The read and encWrite characteristics each get their 2901 descriptor set to
					// the indication value and queued; the write characteristic's descriptors are
					// only logged.
					BluetoothGattDescriptor desc = chara.getDescriptor(uuid);
					desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					descs[ble.descriptorCount++] = desc;
					Log.v("ADV", "發現Read" + BleConnection.readCharacteristic.getUuid().toString());
					continue;
				}
				if (chara.getUuid().toString().equals(ble.encWriteUuid.toString())) {
					BleConnection.encWriteCharacteristic = chara;
					BluetoothGattDescriptor desc = chara.getDescriptor(uuid);
					desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					descs[ble.descriptorCount++] = desc;
					Log.v("ADV", "發現encWrite" + BleConnection.encWriteCharacteristic.getUuid().toString());
				}
			}
		}
		ble.state = 5;
		StickBleManager listener = ble.listener;
		if (listener != null) {
			listener.onStateChanged(ble, 5);
		}
	}

	@Override
	public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		super.onMtuChanged(gatt, mtu, status);
		gatt.discoverServices();
	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);
		BleConnection ble = this.connection;
		BluetoothGattDescriptor[] descs = ble.pendingDescriptors;
		if (ble.descriptorCount != 0) {
			ble.gatt.writeDescriptor(descs[0]);
			ble.descriptorCount--;
			// Shift the remaining descriptors down by one
			for (int i = 0; i < 8; i++) {
				if (i < 7) {
					descs[i] = descs[i + 1];
				} else {
					descs[i] = null;
				}
			}
		}
	}

	// =============================================================
	// onCharacteristicWrite
	// =============================================================

	@Override
	public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		DebugLog.trace();
		DebugLog.trace();
		BleConnection ble = this.connection;
		ble.readPending = false;
		ble.cancelTimeout();
		// A write to the encWrite characteristic is reported as code 12 with no read-back.
		if (characteristic.getUuid().toString().equals(ble.encWriteUuid.toString())) {
			DebugLog.trace();
			StickBleManager listener = ble.listener;
			if (listener != null) {
				listener.onStateChanged(ble, 12);
			}
		} else {
			DebugLog.trace();
			DebugLog.trace();
			// After a plain write the reply is fetched by reading the read characteristic under a
			// fresh timeout, and readPending stays true until onCharacteristicRead clears it.
			if (!ble.readPending && ble.device != null && ble.gatt != null) {
				ble.scheduleTimeout();
				DebugLog.trace();
				BluetoothGattCharacteristic readChara;
				try {
					BluetoothGattService svc = ble.gatt.getService(ble.serviceUuid);
					readChara = BleConnection.readCharacteristic = svc.getCharacteristic(ble.readUuid);
				} catch (NullPointerException e) {
					e.getMessage();
					DebugLog.trace();
					ble.reset();
					StickBleManager listener = ble.listener;
					if (listener != null) {
						listener.onStateChanged(ble, 16);
					}
					DebugLog.trace();
					return;
				}
				ble.gatt.readCharacteristic(readChara);
				ble.readPending = true;
				DebugLog.trace();
			}
		}
		DebugLog.trace();
	}

	// =============================================================
	// onCharacteristicRead
	// =============================================================

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		DebugLog.trace();
		BleConnection ble = this.connection;
		ble.cancelTimeout();
		ble.readPending = false;

		byte[] value = characteristic.getValue();
		// Arrays.copyOfRange pads with zeros past the end of the array, so a short value reads as
		// 0x00 in the missing bytes. It throws when the start is past the end, so cmdByte reads
		// from a copy padded to two bytes.
		byte[] header = Arrays.copyOfRange(value, 0, 1);
		byte[] cmdByte = Arrays.copyOfRange(Arrays.copyOf(value, 2), 1, 2);
		int headerVal = header[0] & 0xFF;

		// The second byte decides the listener code: A5 gives 12; any other value drops the queued
		// commands and reports 13.
		if (StickBleManager.toHex(cmdByte).equals("A5")) {
			DebugLog.trace();
			StickBleManager listener = ble.listener;
			if (listener != null) {
				listener.onStateChanged(ble, 12);
			}
		} else {
			if (ble.sendIndex > 0) {
				ble.sendIndex = 0;
				if (ble.sendQueue != null) {
					ble.sendQueue.clear();
				}
			}
			// reset nulls the queue and clears sending and awaitingPowerAck, so the power-ack
			// handling below only runs when the second byte is A5.
			ble.reset();
			DebugLog.trace();
			StickBleManager listener = ble.listener;
			if (listener != null) {
				listener.onStateChanged(ble, 13);
			}
		}

		// ---- Check response type by first byte ----
		if (StickBleManager.toHex(header).equals("A0")) {
			// Battery / device info
			if (value.length >= 20) {
				byte[] voltByte = Arrays.copyOfRange(value, 11, 13);
				byte[] percentA = Arrays.copyOfRange(value, 7, 8);
				byte[] percentB = Arrays.copyOfRange(value, 8, 10);
				byte[] battType = Arrays.copyOfRange(value, 10, 11);
				byte[] modelByte = Arrays.copyOfRange(value, 16, 17);
				byte[] ictypeByte = Arrays.copyOfRange(value, 18, 19);
				byte[] versionByte = Arrays.copyOfRange(value, 19, 20);

				// Builds a 16-bit big-endian value: the high byte is shifted and the low byte
				// masked to stay unsigned, so bytes 0x04 0xB0 give 1200.
				short voltage = (short) (voltByte[0] << 8 | voltByte[1] & 0xFF);
				short voltage2 = (short) (percentB[0] << 8 | percentB[1] & 0xFF);
				int typeInt = percentA[0] & 0xFF;
				byte batteryTypeRaw = battType[0];
				byte batteryType;

				if (typeInt == 38) { // '&'
					batteryType = 2;
				} else {
					batteryType = modelByte[0];
				}

				byte ictype = ictypeByte[0];
				ble.deviceVersion = versionByte[0];

				// The first A0 reply after a power command only resumes the queue: for ictype 2 or
				// 3 one more 20-byte command is appended to its end, and no battery event is sent.
				if (ble.awaitingPowerAck) {
					ble.awaitingPowerAck = false;
					Log.v("ADV", "process ictype data " + ictype);
					if (ictype == 2 || ictype == 3) {
						byte[] cmd = {(byte) 0xAA, 76, (byte) 0xA5, (byte) 0xA5, (byte) 0xA5, 90,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
						ble.sendQueue.add(cmd);
					}
					ble.sendNext();
					return;
				}

				// Scales the ratio of the two readings by 3.29; readings 1200 and 1000 give 3.948
				// volts.
				double volts = 3.29 * voltage / voltage2;
				double percentage = 1.0;

				// Type 3 keeps 1.0 (100%); type 0 also keeps 1.0 at 4.06 volts and above; unknown
				// types give 0, which the clamp raises to 1%.
				if (batteryTypeRaw == 3) {
					// 100%
				} else if (batteryTypeRaw == 1) {
					// For type 1, 4.0 volts gives 1.5932 * 4.0 - 5.61 = 0.763, or 76%.
					percentage = volts < 3.53 ? 0.01 : 1.5932 * volts - 5.61;
				} else if (batteryTypeRaw == 0) {
					if (volts < 3.34) {
						percentage = 0.01;
					} else if (volts < 3.426) {
						percentage = -0.3732 * volts + 0.113 * Math.pow(volts, 2.0) + 1.0E-7;
					} else if (volts < 3.957) {
						// For type 0, 3.948 volts falls in this band and gives 1.469 * 3.948 -
						// 4.989 = 0.811, or 81%.
						percentage = 1.469 * volts - 4.989;
					} else if (volts < 4.06) {
						double w3 = Math.pow(volts, 3.0);
						double w2 = Math.pow(volts, 2.0);
						percentage = -3.2858 * w3 + 26.641 * w2 - 53.757 * volts + 2.0E-8;
					}
				} else {
					percentage = 0.0;
				}

				int percentInt = (int) (percentage * 100.0);
				// Clamps the truncated percentage to 1 to 100, so a result of 0 or below still
				// shows 1%.
				int finalPercent = Math.max(1, Math.min(100, percentInt));

				if (ble.listener != null && ble.activity != null) {
					MainActivity activity = ble.activity;
					activity.eventSink.sendEvent(activity, "modle:" + ble.model + "," + (int) batteryType);
					activity.eventSink.sendEvent(activity, "percent:" + ble.model + "," + finalPercent + "," + ble.deviceVersion);
				}
			}

		} else if (StickBleManager.toHex(header).equals("A1")) {
			// An A1 or A2 reply ends sending and resends any data writeData held back while a read
			// was pending.
			ble.sending = false;
			if (ble.pendingData != null) {
				ble.writeData(ble.writeUuid, ble.pendingData);
			}

		} else if (StickBleManager.toHex(header).equals("A2")) {
			ble.sending = false;
			if (ble.pendingData != null) {
				ble.writeData(ble.writeUuid, ble.pendingData);
			}

		} else if (StickBleManager.toHex(header).equals("A8")) {
			byte[] statusData = Arrays.copyOfRange(value, 2, 4);
			if (ble.listener != null && ble.activity != null) {
				throw new ProtocolError();
			}

		} else if (StickBleManager.toHex(header).equals("AB")) {
			byte[] osbyte = Arrays.copyOfRange(value, 2, 5);
			byte b0 = osbyte[2], b1 = osbyte[1], b2 = osbyte[0];
			if (ble.listener != null && ble.activity != null) {
				throw new ProtocolError();
			}

		} else if (StickBleManager.toHex(header).equals("A5")) {
			byte[] startByte = Arrays.copyOfRange(value, 2, 5);
			byte s0 = startByte[2], s1 = startByte[1], s2 = startByte[0];

			byte[] endByte = Arrays.copyOfRange(value, 5, 8);
			byte e0 = endByte[2], e1 = endByte[1], e2 = endByte[0];

			byte[] tmpByte = Arrays.copyOfRange(value, 8, 14);

			byte[] svnByte = Arrays.copyOfRange(value, 14, 17);
			byte sv0 = svnByte[0], sv1 = svnByte[1], sv2 = svnByte[2];

			if (ble.listener != null && ble.activity != null) {
				throw new ProtocolError();
			}

		} else if (StickBleManager.toHex(header).equals("9E")) {
			// Bytes 4 to 19 become a 32-character hex cipher and byte 3 the version, which also
			// overwrites deviceVersion; the UI update runs on the activity's UI thread.
			byte[] cipherByte = Arrays.copyOfRange(value, 4, 20);
			byte[] versionByte = Arrays.copyOfRange(value, 3, 4);
			byte cipherVersion = versionByte[0];
			ble.deviceVersion = cipherVersion;
			String cipherHex = StickBleManager.toHex(cipherByte);

			if (ble.listener != null && ble.activity != null) {
				MainActivity activity = ble.activity;
				Log.v("ADV", "version is " + cipherVersion + "cipher is " + cipherHex);
				activity.runOnUiThread(new CipherUpdateTask(ble, activity, cipherHex, cipherVersion));
			}

		} else if (StickBleManager.toHex(header).equals("AD")) {
			byte[] adByte = Arrays.copyOfRange(value, 4, 20);
			if (ble.listener != null && ble.activity != null) {
				throw new ProtocolError();
			}

		} else if (StickBleManager.toHex(header).equals("4C")) {
			ble.sendNext();

		} else if (StickBleManager.toHex(header).equals("4F")) {
			ble.sendNext();

		} else {
			// Header values from 0 to 72 are treated as plain acknowledgements that move on to the
			// next command.
			if (headerVal <= 72) {
				ble.sendNext();
				return;
			}

			// Headers 80 to 152 carry successive 16-byte chunks of a code; header 80 starts a
			// fresh buffer and each later chunk adds 32 hex characters.
			if (headerVal >= 80 && headerVal <= 152) {
				Log.v("ADV", "get zccode index" + StickBleManager.toHex(header));
				if (headerVal == 80) {
					ble.zcCodeBuffer = "";
				}

				byte[] cipherBlock = Arrays.copyOfRange(value, 4, 20);
				String cipherHex = StickBleManager.toHex(cipherBlock);

				// A chunk equal to cipherKey clears the queue so the code is reported now; on the
				// first chunk it is stored as 32 zeros instead of the chunk itself.
				if (cipherHex.equals(ble.cipherKey)) {
					if (ble.sendQueue != null) {
						ble.sendQueue.clear();
					}
					if (headerVal == 80) {
						ble.zcCodeBuffer += "00000000000000000000000000000000";
					}
				} else {
					ble.zcCodeBuffer += cipherHex;
				}

				Log.v("ADV", "temp zccode" + ble.zcCodeBuffer);

				// The accumulated code is sent as a zc event only once no commands remain queued.
				if (ble.sendQueue == null || ble.sendQueue.isEmpty()) {
					Log.v("ADV", "return zccode" + ble.zcCodeBuffer);
					if (ble.listener != null) {
						String zcCodeHex = ble.zcCodeBuffer;
						MainActivity activity = ble.activity;
						if (activity != null) {
							activity.eventSink.sendEvent(activity, "zc:" + zcCodeHex);
						}
					}
				}
				Log.v("ADV", "next turn");
				ble.sendNext();

			} else {
				// Headers 73 to 79 and above 152 are only logged.
				Log.v("ADV", "get unknown head " + StickBleManager.toHex(header));
			}
		}
	}
}
