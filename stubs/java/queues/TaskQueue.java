// Stand-in for an AndroidX internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package queues;

import java.util.ArrayList;

public final class TaskQueue {
    public final ArrayList<Object> pending = new ArrayList<>();
    public Throwable failure;
}
