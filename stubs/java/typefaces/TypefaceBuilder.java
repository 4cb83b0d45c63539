// Stand-in for an EmojiCompat internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package typefaces;

import android.content.Context;
import android.graphics.Typeface;

import k0.f_2;

public final class TypefaceBuilder {
    public static final TypefaceBuilder builder = new TypefaceBuilder();

    public Typeface createFromFontInfo(Context context, f_2[] fonts, int style) {
        return null;
    }
}
