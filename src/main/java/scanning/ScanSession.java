package scanning;

/** A scan that DispatchRunnable restarts every 30 s by stopping and starting it again. */
public interface ScanSession {
    void stopScan();

    void startScan();
}
