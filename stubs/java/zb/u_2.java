// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package zb;

import android.graphics.Typeface;

import callbacks.TaskCallback;

import ne.m_2;

public final class u_2 {
    public Object s;

    public u_2(Object messenger, String name, m_2 codec, Object taskQueue, int flags) {
    }

    public u_2(Typeface typeface, Object metadata) {
    }

    public void U(Object message, TaskCallback reply) {
    }
}
