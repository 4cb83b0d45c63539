// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package requests;

import queues.TaskQueue;

public final class PendingRequest {
    public boolean cancelled;
    public Listener listener;
    public TaskQueue owner;
    public int id;
}
