// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package callbacks;

public final class TaskCallback {
    public final int taskId;
    public final Object target;

    public TaskCallback(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }
}
