// Stand-in for an AndroidX internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package androidx.activity;

public final class p_2 {
    public static void a(p_2 owner) {
    }
}
