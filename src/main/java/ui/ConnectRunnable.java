/*
 * A runnable that, when run, sends one connect event naming the connection's model to the
 * activity's event sink.
 */
package ui;

import app.ble.BleConnection;

import com.galbetra.stick.MainActivity;

/** Tells the Dart side that a stick is connected. */
public final class ConnectRunnable implements Runnable {
    public final MainActivity activity;
    public final BleConnection connection;

    public ConnectRunnable(MainActivity activity, BleConnection connection, int taskId) {
        this.activity = activity;
        this.connection = connection;
    }

    @Override
    public void run() {
        // A stick with model MD01 gives connect:MD01, the text ConnectTest looks for among
        // eventSink.events.
        activity.eventSink.sendEvent(activity, "connect:" + connection.model);
    }
}
