/*
 * Holds one string constant, TAG, for tagging log output.
 */
package logging;

public final class LogTags {
    public static final String TAG = "ADV";
}
