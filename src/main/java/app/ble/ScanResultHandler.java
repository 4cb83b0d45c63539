/*
 * Collects BLE advertisements for a StickBleManager into its shared scanResults list of
 * BleConnection entries. On each result it first drops or refreshes stale entries, then updates
 * the entry with the same address or adds a new one when the advertised name passes the prefix
 * filter. It then pushes the whole list to the manager's listener. Scan failures are only reported
 * through that listener's logUnknown.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.galbetra.stick.MainActivity;

import java.util.ArrayList;

public final class ScanResultHandler extends ScanCallback {
    public final StickBleManager manager;

    public ScanResultHandler(StickBleManager manager) {
      this.manager = manager;
    }

    /**
     * Runs on every advertisement and reads manager.scanResults directly, so startScan must create
     * that list before it registers this callback, or the iterator call throws.
     */
    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      BluetoothDevice device = result.getDevice();
      String address = device.getAddress();
      String name = device.getName();
      int rssi = result.getRssi();
      long now = System.currentTimeMillis();
      boolean existing = false;

      // remove outdated existing results then reset
      var remIter = this.manager.scanResults.iterator();
      while (remIter.hasNext()){
        var conn = (BleConnection) remIter.next();
        if(conn.device.getAddress().equals(device.getAddress())){
          // if found, results update lastActivityTime
          conn.lastActivityTime = System.currentTimeMillis();
          continue;
        }
        // check time diff
        long timeDiff = (now - conn.lastActivityTime) / 1000;
        // timeDiff is whole seconds, rounded down: an entry last seen 4999 ms ago gives 4 and is
        // kept, while 5000 ms gives 5 and is dropped unless its state is 4 or 5.
        if (timeDiff > 4 && conn.state != 5 && conn.state != 4) {
          // remove outdated scan result
              remIter.remove();
              continue;
        }
        if(timeDiff > 7){
          // devices in state 4 or 5 are kept and their time is refreshed
          conn.lastActivityTime = System.currentTimeMillis();
        }
      }

      ArrayList results = this.manager.scanResults;
      int i = 0;

      // The pruning loop has already refreshed a matching entry's time; this pass also stores the
      // new RSSI and sets existing so the same address is not added twice below.
      for(int size = results.size(); i < size; ++i) {
        BleConnection known = (BleConnection)results.get(i);
        if (known.device.getAddress().equals(address)) {
          known.lastActivityTime = now;
          // rssi holds the latest RSSI for this address.
          known.rssi = rssi;
          existing = true;
          break;
        }
      }

      // only named stick devices with a known prefix are added
      if (name != null && !name.contains("000000000000") && (name.startsWith("MD") || name.startsWith("CD") || name.startsWith("B5") || name.startsWith("B2") || name.startsWith("MC") || name.startsWith("CL"))) {
        Log.v("ADV", "device name is " + name);
        Log.v("ADV", "Address is " + address);
        Log.v("ADV", "RSSI is" + rssi);
        // A new entry starts in state 1, one of the two states addDevice accepts for connecting.
        if(!existing) {
          BleConnection discovered = new BleConnection();
          discovered.rssi = result.getRssi();
          discovered.model = name;
          discovered.state = 1;
          discovered.lastActivityTime = now;
          discovered.device = device;
          this.manager.scanResults.add(discovered);
        }
      }

      // The list is sent after every callback, even when the name filter rejected the device, so
      // pruning changes reach the listener too.
      MainActivity listener = this.manager.listener;
      if (listener != null) {
         listener.sendStickList(this.manager.scanResults);
      }

   }

    /**
     * errorCode is ignored; the failure only reaches the listener as a logUnknown call.
     */
    @Override
    public final void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
      MainActivity listener = this.manager.listener;
      if (listener != null) {
         listener.logUnknown();
      }

   }
}
