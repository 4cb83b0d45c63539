// Stand-in for Firebase Messaging, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package arguments;

public final class ArgumentHolder {
}
