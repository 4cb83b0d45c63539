// Stand-in for an AndroidX internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package androidx.fragment.app;

public class b0_2 {
    public void invalidateMenu() {
    }
}
