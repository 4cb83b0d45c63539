// Stand-in for Firebase Messaging, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package holders;

public final class SyncTrigger {
    public Object firebaseMessaging;

    public boolean isReady() {
        return false;
    }
}
