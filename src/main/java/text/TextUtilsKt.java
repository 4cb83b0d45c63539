package text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class TextUtilsKt {
    /** The pieces between any of the delimiters, trailing empty pieces kept. */
    public static List<String> split(String s, String[] delimiters) {
        List<String> quoted = new ArrayList<>();
        for (String delimiter : delimiters) {
            quoted.add(Pattern.quote(delimiter));
        }
        return Arrays.asList(s.split(String.join("|", quoted), -1));
    }
}
