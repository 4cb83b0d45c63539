// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package hosts;

import flushing.Flusher;

public class ChannelHost {
    public final Flusher channel = new Flusher();

    public int nextId() {
        return 0;
    }

    public void sendMessage(int id, int what, IntArgument argument) {
    }
}
