package tasks;

import android.util.Log;

import core.DebugLog;

/**
 * The Dart side's player shows the video. Modes 0 (funfest) and 1 advertise the colours to the
 * sticks around; mode 2 plays on the connected sticks, so advertising stops.
 */
public final class PlayVideoRunnable implements Runnable {
    public final String video;
    public final int mode;

    public PlayVideoRunnable(String video, int mode) {
        this.video = video;
        this.mode = mode;
    }

    @Override
    public void run() {
        Log.v("youtube", "play " + video + " in mode " + mode);
        if (mode == 2) {
            DebugLog.get().advertiser().stop();
        } else {
            DebugLog.get().advertiser().start();
        }
    }
}
