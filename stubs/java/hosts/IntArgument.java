// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package hosts;

public final class IntArgument {
    public final int value;

    public IntArgument(int value) {
        this.value = value;
    }
}
