/*
 * Manages the stick devices: it looks up Bluetooth through init, runs a low-latency scan whose
 * results ScanResultHandler gathers into scanResults, connects up to two chosen BleConnections and
 * writes byte packets to them. connections and selectedIndex are shared by every send method:
 * index -1 targets each connected entry, any other index only that entry. Connections report state
 * changes to onStateChanged, which prunes both lists and forwards events to the MainActivity
 * attached to the connection. Scans and connection checks depend on the adapter and
 * bluetoothManager that init obtains.
 */
package app.ble;

import app.dispatch.DispatchRunnable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galbetra.stick.MainActivity;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import scanning.ScanSession;

import core.DebugLog;
import events.EventRecorder;
import state.StateNames;
import states.ConnectionStates;
import ui.ConnectRunnable;
import ui.StateSwitchMap;

public final class StickBleManager implements ScanSession {
   /**
    * Devices chosen for connecting; addDevice keeps this at no more than two entries.
    */
   public final ArrayList<BleConnection> connections = new ArrayList<>();
   public MainActivity listener;
   public boolean scanning = false;
   public BluetoothLeScanner scanner;
   /**
    * Created by startScan and shared with ScanResultHandler, which adds and prunes entries;
    * onStateChanged also removes from it.
    */
   public ArrayList scanResults;
   public BluetoothAdapter adapter;
   public BluetoothManager bluetoothManager;
   /**
    * Delayed task posted 30 seconds after each scan start; startScan and stopScan drop the
    * reference after cancelling the handler's messages.
    */
   public DispatchRunnable timeoutTask;
   public Handler handler;
   public MainActivity activity;
   /**
    * -1 targets every connection in the send methods; any other value is an index into
    * connections.
    */
   public int selectedIndex;
   public final UUID writeUuid;
   public final UUID notifyUuid;
   /**
    * One instance is kept so stopScan passes the same object that startScan registered.
    */
   public final ScanResultHandler scanCallback;

   public StickBleManager() {
      // the service UUID is parsed but not kept
      UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
      this.writeUuid = UUID.fromString("00007613-0000-1000-8000-00805f9b34fb");
      this.notifyUuid = UUID.fromString("00007616-0000-1000-8000-00805f9b34fb");
      this.selectedIndex = -1;
      this.scanCallback = new ScanResultHandler(this);
   }

   /**
    * Caches the BluetoothManager and adapter after the first lookup. If the adapter is missing or
    * disabled, it asks the user to enable Bluetooth with request code 1 and clears both fields so
    * the next init looks them up again.
    */
   public final void init(MainActivity activity) {
      this.activity = activity;
      if (this.bluetoothManager == null) {
         this.bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
      }

      if (this.bluetoothManager == null) {
         if (this.listener != null) {
            this.listener.logUnknown();
            return ;
         }
      } else {

         // bluetoothAdapter needs only once
         if (this.adapter == null) {
            this.adapter = this.bluetoothManager.getAdapter();
         }

         if (this.adapter != null && this.adapter.isEnabled()) {
            if (this.listener != null) {
               this.listener.logUnknown();
               return ;
            }
         } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // request to turn on bt.
            this.activity.startActivityForResult(enableIntent, 1);
            this.bluetoothManager = null;
            this.adapter = null;
            if (this.listener != null) {
               this.listener.logUnknown();
            }
         }
      }

   }

   /**
    * Adds only while fewer than two connections exist; otherwise it returns unchanged. If the
    * address is already listed, the passed object is not added again but may still connect. In
    * both paths connect runs only for state 6 or 1.
    */
   public final void addDevice(BleConnection connection){
      if(this.connections.size() < 2){
        // Stays -1 when the address was already listed, so a repeat add switches sends back to all
        // devices; a new entry sets it to 0.
        this.selectedIndex = -1;

        int i = 0;
        for(int size = this.connections.size(); i < size; i++){
          BleConnection existing = this.connections.get(i);
          if (Objects.equals(connection.device.getAddress(), existing.device.getAddress())) {
            connection.listener = this;
            // only states 6 and 1 start a new connection
            int state = connection.state;
            if (state == 4 || state == 5 || state != 6 && state != 1) {
              return;
            }
            DebugLog.log();
            // Setting 4 before connect makes a repeated addDevice call hit the state check and
            // return instead of connecting twice.
            connection.state = 4;
            connection.connect(this.activity);
            return;
          }
        }
        this.selectedIndex = 0;
        this.connections.add(connection);
        connection.listener = this;
        int state = connection.state;
        if (state == 4 || state == 5 || state != 6 && state != 1) {
          return;
        }
        DebugLog.log();
        connection.state = 4;
        connection.connect(this.activity);
        return ;
      }

      return ;
   }

   /**
    * Ordinals 2 and 5 remove the connection from both lists and recompute selectedIndex.
    * After ordinal 2 the state returns to 1 so addDevice can connect it again.
    */
   public final void onStateChanged(BleConnection connection, int state) {
      // states are compared by their ordinal
      int ordinal = ConnectionStates.ordinal(state);
      if (ordinal != 2) {
         if (ordinal == 5) {
            this.connections.remove(connection);
            this.scanResults.remove(connection);
            if (!this.connections.isEmpty()){
               this.selectedIndex = 0;
            } else {
               this.selectedIndex = -1;
            }
         }
      } else {
         DebugLog.log();
         this.connections.remove(connection);
         this.scanResults.remove(connection);
         this.selectedIndex = this.connections.isEmpty() ? -1 : 0;
         DebugLog.log();
      }

      // Events are forwarded only while an activity is attached; the case is picked by indexing
      // StateSwitchMap.cases with the state's ordinal.
      if (connection.activity != null) {
         Log.v("MD_STICK_DEBUG", "client_stickDeviceDidUpdateState state is ".concat(StateNames.label(state)));
         MainActivity stateActivity = connection.activity;
         EventRecorder eventSink = stateActivity.eventSink;
         stateActivity.resultQueue.sendEvent(stateActivity, "stateEvent:".concat(StateNames.label(state)));

         switch(StateSwitchMap.cases[ConnectionStates.ordinal(state)]) {
         case 1:
            stateActivity.runOnUiThread(new ConnectRunnable(stateActivity, connection, 0));
            break;
         case 2:
            // Sends complete, and also burned when zoneSelected is set, clearing the flag so the
            // next completion does not repeat it.
            eventSink.sendEvent(stateActivity, "complete:" + connection.model);
            if (stateActivity.zoneSelected) {
               eventSink.sendEvent(stateActivity, "burned:" + connection.model);
               stateActivity.zoneSelected = false;
            }
            break;
         case 3:
            stateActivity.scanResults.remove(connection);
            eventSink.sendEvent(stateActivity, "disconnect:" + connection.model);
            break;
         default:
            break;
         }
      }

      // This runs after the switch because that block reads connection.activity; clearing it
      // earlier would skip the events.
      if (ordinal != 2) {
         if (ordinal != 5) {
            return;
         }
         connection.activity = null;
         return;
      }
      connection.state = 1;
      connection.activity = null;
   }

   // 讓使用者能選擇連接的裝置
   public final void selectDevice(int index) {
      // The index is stored unchecked, so callers must pass -1 or a valid position in connections,
      // since the send methods call connections.get with it.
      Log.v("StickClient","select index " + index);
      selectedIndex = index;
   }

    /**
    * Returns the upper-case hex string of a byte[].
    **/
   public static String toHex(byte[] array) {
      char[] hexChars = "0123456789ABCDEF".toCharArray();
      char[] chars = new char[array.length * 2];
      for(int i = 0; i < array.length; i ++){
         // Masking gives 0..255, then the high and low nibbles pick digits: byte -1 becomes 255
         // and yields "FF". An empty array gives an empty string.
         int v = array[i] & 0xff;
         chars[i*2] = hexChars[v >>> 4];
         chars[i*2+1] = hexChars[v & 0x0F];
      }

      return new String(chars);
   }

   /**
    * Reads two digits per byte and ignores an odd trailing character: "A1F" gives one byte, 161,
    * stored as -95. parseInt throws NumberFormatException on non-hex characters.
    */
   public static byte[] hexToBytes(String hex) {
      int length = hex.length() / 2;
      byte[] bytes = new byte[length];

      for(int i = 0; i < length; ++i) {
         int start = i * 2;
         bytes[i] = (byte)Integer.parseInt(hex.substring(start, start + 2), 16);
      }

      return bytes;
   }

   // returns 1 when the device is connected over GATT, else 4
   public final int checkConnection(BleConnection connection) {
      // Any state other than connected counts as not connected. A NullPointerException, such as
      // from a null bluetoothManager before init, also yields 4.
      try {
         int connectionState = this.bluetoothManager.getConnectionState(connection.device, BluetoothProfile.GATT);
         if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            DebugLog.log();
            // A null activity throws here, and the catch below still returns 4.
            Objects.requireNonNull(connection.activity);
            return 4;
         }
         if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            DebugLog.log();
            Objects.requireNonNull(connection.activity);
            return 4;
         }
         DebugLog.log();
         return 1;
      } catch (NullPointerException e) {
         Log.v("MD_STICK_DEBUG", "check devic connect crash " + e.getMessage());
         return 4;
      }
   }

    /**
     * Only entries for which checkConnection returns 1 are written to writeUuid; others are
     * skipped silently. With isCmnd set, a connected entry with a null activity throws
     * NullPointerException out of the loop, so later entries get nothing.
     */
    public final void broadcast(byte[] command, boolean isCmnd) {
      if (this.selectedIndex == -1) {
         // -1 means broadcast whole
         DebugLog.log();
         DebugLog.log();
         int i = 0;
         for (int size = this.connections.size(); i < size; i++) {
            BleConnection connection = this.connections.get(i);
            if (this.checkConnection(connection) == 1) {
               DebugLog.log();
               if (isCmnd) {
                  Objects.requireNonNull(connection.activity);
                  connection.writeData(this.writeUuid, command);
                  continue;
               }
               connection.writeData(this.writeUuid, command);
            }
         }
      } else {
         // send to the one.
         BleConnection selected = this.connections.get(this.selectedIndex);
         if (this.checkConnection(selected) == 1) {
            DebugLog.log();
            selected.writeData(this.writeUuid, command);
         }
      }

      DebugLog.log();
   }

   /**
    * Targets the same entries as broadcast, but hands the list to writeArray instead of a byte
    * write.
    */
   public final void sendDeviceList(ArrayList sharedList) {
      if (this.selectedIndex == -1) {
         DebugLog.log();
         DebugLog.log();
         int i = 0;
         for (int size = this.connections.size(); i < size; i++) {
            BleConnection connection = this.connections.get(i);
            if (this.checkConnection(connection) == 1) {
               DebugLog.log();
               connection.writeArray(sharedList);
            }
         }
      } else {
         BleConnection selected = this.connections.get(this.selectedIndex);
         if (this.checkConnection(selected) == 1) {
            DebugLog.log();
            selected.writeArray(sharedList);
         }
      }

      DebugLog.log();
   }

    /**
     * Sends nothing unless there is a connection and the payload is exactly 16 bytes. The 20-byte
     * packet goes to notifyUuid rather than writeUuid.
     */
    public final void sendPayload(byte[] payload) {
       DebugLog.log();
       if (this.connections.isEmpty() || payload.length != 16) {
          return;
       }

       // prefix 0xAA, 0xA2, 0x00, 0x00 followed by the 16 payload bytes
       byte[] packet = {-86, -94, 0, 0, payload[0], payload[1], payload[2], payload[3], payload[4], payload[5],
               payload[6], payload[7], payload[8], payload[9], payload[10], payload[11], payload[12], payload[13],
               payload[14], payload[15]};
       if (this.selectedIndex == -1) {
          DebugLog.log();
          DebugLog.log();
          int i = 0;
          for (int size = this.connections.size(); i < size; i++) {
             BleConnection connection = this.connections.get(i);
             if (this.checkConnection(connection) == 1) {
                DebugLog.log();
                Objects.requireNonNull(connection.activity);
                connection.writeData(this.notifyUuid, packet);
             }
          }
       } else {
          BleConnection selected = this.connections.get(this.selectedIndex);
          if (this.checkConnection(selected) == 1) {
             DebugLog.log();
             selected.writeData(this.notifyUuid, packet);
          }
       }

       DebugLog.log();
    }


   /**
    * Builds the same 20-byte packet as sendPayload but sends it through broadcast, so it goes to
    * writeUuid with isCmnd true.
    */
   public final void sendCommand(byte[] command) {
      DebugLog.log();
      if (this.connections.isEmpty() || command.length != 16) {
         return;
      }

      this.broadcast(new byte[]{-86, -94, 0, 0, command[0], command[1], command[2], command[3], command[4],
              command[5], command[6], command[7], command[8], command[9], command[10], command[11], command[12],
              command[13], command[14], command[15]}, true);
   }

    /**
     * colorData needs at least 6 bytes or indexing throws. The header copies bytes 0 to 3 in
     * order, then byte 5 before byte 4: {1,2,3,4,5,6} gives 1,2,3,4,6,5 after the two fixed bytes.
     */
    public final void sendColorData(byte[] colorData) {
        DebugLog.log();
        if (this.connections.isEmpty()) {
            DebugLog.log();
            DebugLog.log();
            return;
        }
        DebugLog.log();
        this.connections.size();
        DebugLog.log();

        // initialize the ble command header.
        byte[] header = new byte[8];
        header[0] = -86;
        header[1] = -95;
        header[2] = colorData[0];
        header[3] = colorData[1];
        header[4] = colorData[2];
        header[5] = colorData[3];
        header[6] = colorData[5];
        header[7] = colorData[4];
        "準備寫入colorData ".concat(toHex(colorData));
        DebugLog.log();
        this.broadcast(header, false);
    }

   /**
    * Does nothing while scanning is true. Otherwise it creates scanResults if needed, cancels
    * pending handler messages, posts a fresh timeout task, then starts the scan.
    */
   public final void startScan() {
      DebugLog.log();
      if (this.scanning) {
         DebugLog.log();
      } else {
         if (this.scanResults == null) {
            this.scanResults = new ArrayList();
         }

         DebugLog.log();
         // 清除Message用的 --不讓他執行
         if (handler != null){
            this.handler.removeCallbacksAndMessages(null);
         }
         if (this.timeoutTask != null){
            this.timeoutTask = null;
         }

         DebugLog.log();

         if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
         }
         // PostDelay function
         DispatchRunnable task = this.timeoutTask = new DispatchRunnable(26, this);
         try {
            // postDelayed takes milliseconds, so this is 30 seconds; the task is posted even when
            // the adapter check below fails and no scan starts.
            this.handler.postDelayed(task, 30*1000);
         } catch (NullPointerException e) {
            e.getMessage();
            DebugLog.log();
         }

         if (this.adapter != null && this.adapter.isEnabled()) {
            if (this.adapter != null) {
               this.scanner = this.adapter.getBluetoothLeScanner();
            }

            if (this.scanner != null) {
               this.scanning = true;
               // listener is used without a null check here, so it must be set before a scan can
               // start.
               this.listener.sendStickList(this.scanResults);

               ArrayList<ScanFilter> filters = new ArrayList<>();
               // A ScanFilter built with no criteria matches every advertisement, so filtering
               // happens by name in ScanResultHandler.
               filters.add(new ScanFilter.Builder().build());
               ScanSettings settings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
               this.scanner.startScan(filters, settings, this.scanCallback);
               return;
            }

            DebugLog.log();
            if (this.listener != null) {
               this.listener.logUnknown();
            }
         } else {
            if (this.listener != null) {
               this.listener.logUnknown();
            }
         }
      }
   }

    /**
     * Stops only while scanning is true, cancelling pending handler messages, which includes the
     * timeout task, before clearing the flag and unregistering the same scanCallback.
     */
    public final void stopScan() {
        DebugLog.log();
        if (this.adapter != null && this.adapter.isEnabled()) {
            if (this.scanner == null) {
                if (this.adapter != null) {
                    this.scanner = this.adapter.getBluetoothLeScanner();
                }
            }

            if (this.scanner != null) {
                if (!this.scanning) {
                    DebugLog.log();
                    return;
                }
                DebugLog.log();
                if (this.handler != null) {
                    this.handler.removeCallbacksAndMessages(null);
                }

                if (this.timeoutTask != null) {
                    this.timeoutTask = null;
                }

                this.scanning = false;
                this.scanner.stopScan(this.scanCallback);
                return;
            }

            DebugLog.log();
            if (this.listener != null) {
                this.listener.logUnknown();
                return;
            }
        } else {
            if (this.listener != null) {
                this.listener.logUnknown();
            }
        }
    }
}
