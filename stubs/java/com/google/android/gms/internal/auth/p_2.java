// Stand-in for a Kotlin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package com.google.android.gms.internal.auth;

import java.util.Collections;
import java.util.List;

public final class p_2 {
    public static List<Object> r(Object value) {
        return Collections.singletonList(value);
    }
}
