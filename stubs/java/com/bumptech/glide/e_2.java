// Stand-in for an EmojiCompat internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package com.bumptech.glide;

import zb.u_2;

public class e_2 {
    public void n(u_2 metadata) {
    }

    public void k(Throwable failure) {
    }
}
