// Stand-in for an EmojiCompat internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package fonts;

public final class FontLoader {
}
