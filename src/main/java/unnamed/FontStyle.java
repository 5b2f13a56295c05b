/*
 * Lists four font styles and maps their lowercase names to them.
 */
package unnamed;

public enum FontStyle {
    BOLD,
    BOLD_ITALIC,
    ITALIC,
    NORMAL,
    ;

    /**
     * Matching is exact and case-sensitive, so null, "Bold" or any other name throws
     * IllegalArgumentException.
     */
    public static FontStyle fromName(String name) {
        if ("bold".equals(name)) {
            return BOLD;
        } else if ("bold_italic".equals(name)) {
            return BOLD_ITALIC;
        } else if ("italic".equals(name)) {
            return ITALIC;
        } else if ("normal".equals(name)) {
            return NORMAL;
        } else {
            throw new IllegalArgumentException("Invalid value for FontStyle: " + name);
        }
    }
}
