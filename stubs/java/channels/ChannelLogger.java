// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package channels;

import java.lang.ref.WeakReference;

public final class ChannelLogger {
    public static WeakReference<Object> instanceRef;
}
