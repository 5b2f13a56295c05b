package unnamed;

/**
 * Key/value media items keep "key ↣ value" in their path.
 */
public final class ItemKeys {
    public static final String SEPARATOR = " \u21a3 ";

    private ItemKeys() {
    }

    /** Key and value, both trimmed; without a separator the whole text is the key and the value is "". */
    public static String[] splitKeyValue(MediaItem item) {
        String text = item.path != null ? item.path : "";
        int i = text.indexOf('\u21a3');
        if (i < 0) return new String[]{text.trim(), ""};
        return new String[]{text.substring(0, i).trim(), text.substring(i + 1).trim()};
    }
}
