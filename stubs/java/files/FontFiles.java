// Stand-in for an EmojiCompat internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package files;

import android.content.Context;

import java.nio.MappedByteBuffer;

public final class FontFiles {
    public static MappedByteBuffer openFile(Context context, Object uri) {
        return null;
    }
}
