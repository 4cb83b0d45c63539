// Stand-in for an ExoPlayer internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package logging;

public final class Logger {
    public static void error(String tag, String message, Throwable throwable) {
    }
}
