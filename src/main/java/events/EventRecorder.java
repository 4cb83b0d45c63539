package events;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Collects the events for the Dart side, in order, on the activity's UI thread. */
public final class EventRecorder {
    public final List<String> events = new ArrayList<>();

    public void sendEvent(Activity activity, String event) {
        activity.runOnUiThread(() -> events.add(event));
    }
}
