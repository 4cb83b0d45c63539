// Stand-in for a Kotlin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package rf;

public final class q_2 {
    public static void e(Object value, String type) {
    }
}
