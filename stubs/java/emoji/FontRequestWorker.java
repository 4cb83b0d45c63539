// Stand-in for an EmojiCompat internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package emoji;

import android.content.Context;

import com.bumptech.glide.e_2;

import fonts.FontLoader;

import k0.f_2;

public final class FontRequestWorker {
    public final Object lock = new Object();
    public e_2 callback;
    public FontLoader loader;
    public Context context;

    public f_2 fetchFonts() {
        return new f_2();
    }

    public void finish() {
    }
}
