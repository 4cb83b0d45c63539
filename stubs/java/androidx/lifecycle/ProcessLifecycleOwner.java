// Stand-in for an AndroidX internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package androidx.lifecycle;

public final class ProcessLifecycleOwner {
    public int resumedCounter;
    public int startedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
