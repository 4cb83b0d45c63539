// Stand-in for a Kotlin internal, which MainActivity's decrypt calls: Kotlin's radix check.
package com.bumptech.glide;

public final class d_2 {
    /** Kotlin's radix check: the radix if it is 2 to 36, else IllegalArgumentException. */
    public static int h(int radix) {
        if (radix < 2 || radix > 36) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range 2..36");
        }
        return radix;
    }
}
