/*
 * Carries one colour string. run() hands it to the process-wide ADVClient that DebugLog holds, so
 * it acts on whatever advertiser that holder has at the time.
 */
package tasks;

import com.galbetra.stick.MainActivity;

import core.DebugLog;

/** Puts a new colour into the running advertisement. */
public final class AdvColorRunnable implements Runnable {
    public final String value;

    public AdvColorRunnable(String value, int taskId, MainActivity activity) {
        this.value = value;
    }

    @Override
    public void run() {
        DebugLog.get().advertiser().updateAdvertisingData(value);
    }
}
