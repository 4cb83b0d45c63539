package core;

import app.ble.StickBleManager;

import com.cynerex.ADVClient.ADVClient;

/**
 * Holds the app's one StickBleManager and one ADVClient, each made on first use. trace(), log()
 * and flush() mark call sites; they carry no message, so they have nothing to record.
 */
public final class DebugLog {
    private static final DebugLog instance = new DebugLog();

    private StickBleManager bleManager;
    private ADVClient advertiser;

    public static DebugLog get() {
        return instance;
    }

    public synchronized StickBleManager bleManager() {
        if (bleManager == null) {
            bleManager = new StickBleManager();
        }
        return bleManager;
    }

    public synchronized ADVClient advertiser() {
        if (advertiser == null) {
            advertiser = new ADVClient();
        }
        return advertiser;
    }

    public static void trace() {
    }

    public static void log() {
    }

    public static void flush() {
    }
}
