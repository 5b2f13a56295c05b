package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Kotlin string helpers as called from Java.
 */
public abstract class StringExtensions {

    /**
     * Splits text on any of the delimiters. Bits of defaultsMask restore defaults: 2 sets
     * ignoreCase to false, 4 sets limit to 0 (no limit).
     */
    public static List<String> split(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int defaultsMask, Object unused) {
        if ((defaultsMask & 2) != 0) ignoreCase = false;
        if ((defaultsMask & 4) != 0) limit = 0;
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }

    /** The text without leading and trailing white space. */
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }
}
