// Stand-in for Firebase Messaging, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package com.google.firebase.messaging;

import sources.TaskSource;

public final class FirebaseMessaging {
    public static TaskSource l;

    public void k() {
    }
}
