// Stand-in for an AndroidX internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package activities;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class CompatHelper {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Method recreateMethod;
    public static Field stateField;
    public static Field altField;
    public static final Map<Object, Object> activityMap = new HashMap<>();
    public static final Map<Object, Object> activityClientMap = new HashMap<>();
}
