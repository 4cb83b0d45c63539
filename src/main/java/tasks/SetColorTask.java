package tasks;

import android.graphics.Color;

import com.galbetra.stick.MainActivity;

/** Sends a colour string with a mode and a frequency, parsed as setColorString parses it. */
public final class SetColorTask implements Runnable {
    public final MainActivity activity;
    public final String color;
    public final int mode;
    public final int freq;

    public SetColorTask(MainActivity activity, String color, int mode, int freq, Object continuation) {
        this.activity = activity;
        this.color = color;
        this.mode = mode;
        this.freq = freq;
    }

    @Override
    public void run() {
        String value = color.length() == 8 ? color.substring(2) : color;
        activity.sendColor(Color.parseColor("#" + value), mode, freq);
    }
}
