// Stand-in for an ExoPlayer internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package v1;

public final class ExoPlaybackException extends Exception {
}
