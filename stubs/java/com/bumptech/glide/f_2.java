// Stand-in for an EmojiCompat internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package com.bumptech.glide;

import java.nio.MappedByteBuffer;

public final class f_2 {
    public static Object w(MappedByteBuffer buffer) {
        return buffer;
    }
}
