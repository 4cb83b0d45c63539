/*
 * Holds a connection, the activity and a stick's cipher hex and version until the task runs. run()
 * turns them into one text event for the activity's event sink.
 */
package tasks;

import app.ble.BleConnection;

import com.galbetra.stick.MainActivity;

/** Hands a stick's cipher block and version to the Dart side. */
public final class CipherUpdateTask implements Runnable {
    public final BleConnection connection;
    public final MainActivity activity;
    public final String cipherHex;
    public final int version;

    public CipherUpdateTask(BleConnection connection, MainActivity activity, String cipherHex, int version) {
        this.connection = connection;
        this.activity = activity;
        this.cipherHex = cipherHex;
        this.version = version;
    }

    @Override
    public void run() {
        // For model MD01, hex 00AA and version 3 the event reads cipher:MD01,00AA,3.
        activity.eventSink.sendEvent(activity, "cipher:" + connection.model + "," + cipherHex + "," + version);
    }
}
