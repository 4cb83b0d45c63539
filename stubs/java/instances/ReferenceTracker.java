// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package instances;

import android.os.Handler;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;

import recorders.EventRecorder;

public final class ReferenceTracker {
    public boolean released;
    public final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    public final HashMap<Object, Long> idMap = new HashMap<>();
    public final HashMap<Long, Object> instances = new HashMap<>();
    public final HashMap<Long, Object> refs = new HashMap<>();
    public EventRecorder recorder;
    public Handler handler;
    public Runnable cleanupTask;
    public long delayMillis;
}
