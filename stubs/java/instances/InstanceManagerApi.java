// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package instances;

import ne.m_2;

public final class InstanceManagerApi {
    public static final InstanceManagerApi codecFactory = new InstanceManagerApi();
    public Object binaryMessenger;

    public Object create() {
        return new m_2();
    }
}
