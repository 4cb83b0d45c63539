// Stand-in for an EmojiCompat internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package k0;

public final class f_2 {
    public Object a;
    public int e;
}
