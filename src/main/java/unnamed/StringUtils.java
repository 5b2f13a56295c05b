package unnamed;

import kotlin.text.StringsKt;

/**
 * Kotlin text search as called from Java.
 */
public abstract class StringUtils {

    /**
     * True when text contains other. Bit 2 of defaultsMask restores the default ignoreCase
     * (false).
     */
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int defaultsMask, Object unused) {
        if ((defaultsMask & 2) != 0) ignoreCase = false;
        return StringsKt.contains(text, other, ignoreCase);
    }
}
