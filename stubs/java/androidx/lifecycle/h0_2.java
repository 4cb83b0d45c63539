// Stand-in for an AndroidX internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package androidx.lifecycle;

public final class h0_2 {
    public int p;
    public int g;
    public boolean q;
    public boolean r;
    public final w_2 t = new w_2();
}
