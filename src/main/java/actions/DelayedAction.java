package actions;

import activities.ActivityCallbacks;

import android.app.Activity;
import android.app.Application;

import app.ble.BleConnection;
import app.ble.BleGattCallback;

/**
 * A task posted for later, chosen by taskId: 25 reconnects after the retry backoff, keeping the
 * retry count; 7 stores the activity's token on its lifecycle callbacks; 8 unregisters them.
 */
public final class DelayedAction implements Runnable {
    public final Object first;
    public final Object second;
    public final int taskId;

    public DelayedAction(BleGattCallback callback, int taskId, Activity activity) {
        this(callback, activity, taskId, false);
    }

    public DelayedAction(Object first, Object second, int taskId, boolean flag) {
        this.first = first;
        this.second = second;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 7:
                ((ActivityCallbacks) first).token = second;
                return;
            case 8:
                ((Application) first).unregisterActivityLifecycleCallbacks((ActivityCallbacks) second);
                return;
            default:
                BleConnection connection = ((BleGattCallback) first).connection;
                connection.keepRetries = true;
                connection.connect((Activity) second);
        }
    }
}
