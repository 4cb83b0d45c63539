package app.ble;

/** The 3 s GATT timeout: the transfer is dropped and failure (7) reported. */
public final class GattTimeoutRunnable implements Runnable {
    public final int taskId;
    public final BleConnection connection;

    public GattTimeoutRunnable(int taskId, BleConnection connection) {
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
