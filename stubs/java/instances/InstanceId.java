// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package instances;

public final class InstanceId {
    public final long id;

    public InstanceId(long id) {
        this.id = id;
    }
}
