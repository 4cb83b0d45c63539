package text;

import java.util.Locale;

public final class StringOps {
    public static boolean contains(String s, String other, boolean ignoreCase) {
        if (ignoreCase) {
            return s.toLowerCase(Locale.ROOT).contains(other.toLowerCase(Locale.ROOT));
        }
        return s.contains(other);
    }
}
