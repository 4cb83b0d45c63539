package androidx.fragment.app;

import app.ble.BleConnection;
import app.ble.StickBleManager;

/** The 3 s GATT timeout: the transfer is dropped and failure (7) reported. */
public final class n_2 implements Runnable {
    public final int taskId;
    public final BleConnection connection;

    public n_2(int taskId, BleConnection connection) {
        this.taskId = taskId;
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.reset();
        StickBleManager listener = connection.listener;
        if (listener != null) {
            listener.onStateChanged(connection, 7);
        }
    }
}
