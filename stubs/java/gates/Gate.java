// Stand-in for an AndroidX internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package gates;

public class Gate {
    public final Object lock = new Object();
    public boolean cancelled;
    public int count;
    public Exception error;

    public void finish() {
    }
}
