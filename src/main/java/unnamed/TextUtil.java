package unnamed;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Small text helpers shared by search, copy-name, byte-size formatting,
 * search query parsing, and quick validation checks.
 */
public abstract class TextUtil {

    /** Adds one parsed keyword or phrase to the target search list. */
    public static void addParsedPattern(String raw, ArrayList<Attribute> out) {
        String value = raw.trim();
        if (value.isEmpty()) return;

        // Only "key=value" with exactly one '=' and a non-blank key becomes a keyed pattern.
        // "a=b=c" and "=x" fall back to a "*" pattern of the whole text, and so does "a=", because
        // split drops the trailing empty piece: it gives "*" with "%a=".
        String[] pieces = value.split("=");
        if (pieces.length == 2 && !pieces[0].trim().isEmpty()) {
            out.add(new Attribute(pieces[0].trim(), "%" + pieces[1].trim()));
        } else {
            out.add(new Attribute("*", "%" + value));
        }
    }

    /** A track name that can also be a file name: refused characters become '_', runs of blanks one space. */
    public static String cleanName(String name) {
        String s = FileUtils.sanitize(name);
        return s == null ? null : s.replaceAll("\\s+", " ");
    }

    /**
     * Bumps a trailing "__<number>" suffix, or appends "__2" when there is none: "map__3" becomes
     * "map__4", "map" becomes "map__2", "map__x" becomes "map__x__2". Null gives an empty string.
     */
    public static String incrementCopySuffix(String input) {
        if (input == null) {
            return "";
        }

        int idx = input.lastIndexOf("__");
        if (idx >= 0) {
            String suffix = input.substring(idx + 2);
            try {
                int currentNumber = Integer.parseInt(suffix);
                return input.substring(0, idx) + "__" + (currentNumber + 1);
            } catch (NumberFormatException ex) {
                // Keep the original name and append a fresh numeric suffix below.
            }
        }
        return input + "__2";
    }

    /** Formats a byte count with binary (1024-based) unit labels. */
    public static String formatByteSize(long size) {
        // Each branch divides by a power of 1024, so 1536 gives "1.5 Kb" and 1048576 gives "1 Mb".
        // A negative size stays in this branch, e.g. "-5 byte".
        if (size < 1024) {
            return formatDecimal(size) + " byte";
        } else if (size >= 1024 && size < 1048576) {
            return formatDecimal((double) size / 1024) + " Kb";
        } else if (size >= 1048576 && size < 1073741824) {
            return formatDecimal((double) size / 1048576) + " Mb";
        } else if (size >= 1073741824 && size < 1099511627776L) {
            return formatDecimal((double) size / 1073741824) + " Gb";
        } else if (size >= 1099511627776L && size < 1125899906842624L) {
            return formatDecimal((double) size / 1099511627776L) + " Tb";
        } else if (size >= 1125899906842624L && size < 1152921504606846976L) {
            return formatDecimal((double) size / 1125899906842624L) + " Pb";
        } else if (size >= 1152921504606846976L) {
            return formatDecimal((double) size / 1152921504606846976L) + " Eb";
        }
        return "???";
    }

    public static String formatDecimal(double d) {
        // Shows at most two decimals and drops trailing zeros: 2.0 gives "2" and 1.456 gives
        // "1.46". The separator follows the default locale.
        return new DecimalFormat("#.##").format(d);
    }

    /** Accepts an edit if any inserted character is a letter, digit or space; otherwise rejects it. */
    public static InputFilter createAlnumInputFilter() {
        return (source, start, end, dest, dstart, dend) -> filterAlnumChars(source, start, end, dest, dstart, dend);
    }


    /**
     * Double-quoted phrases are taken first and single-quoted ones second, so an apostrophe inside
     * a double-quoted phrase stays part of it. Each phrase is cut from the rest before splitting
     * on space, comma or semicolon: a "b c" d yields "b c", then "a" and "d".
     */
    public static ArrayList<Attribute> parseSearchTerms(String query) {
        ArrayList<Attribute> out = new ArrayList<>();
        if (query == null) return out;

        String remaining = query;
        String[] quoted = StringUtils.substringsBetween(remaining, "\"", "\"");
        if (quoted != null) {
            for (String q : quoted) {
                // replace removes every copy of the quoted phrase, so a repeated phrase is added
                // only once.
                remaining = remaining.replace("\"" + q + "\"", "");
                addParsedPattern(q, out);
            }
        }

        String[] apostrophes = StringUtils.substringsBetween(remaining, "'", "'");
        if (apostrophes != null) {
            for (String q : apostrophes) {
                remaining = remaining.replace("'" + q + "'", "");
                addParsedPattern(q, out);
            }
        }

        // Consecutive separators produce empty pieces, which addParsedPattern drops.
        for (String part : remaining.split("[ ,;]")) {
            addParsedPattern(part, out);
        }
        return out;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /** Returns null to keep the edit, or an empty string to drop it. */
    public static CharSequence filterAlnumChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // One allowed character keeps the whole edit. A deletion has an empty source, so it
        // returns "", which leaves the deletion in place.
        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);
            if (Character.isLetterOrDigit(ch) || ch == ' ') {
                return null;
            }
        }
        return "";
    }
}
