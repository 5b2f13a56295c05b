package unnamed;

/**
 * Writes a tag as an HTML line: "key: value<br>" (values that are addresses become links).
 */
public class TagWriter {

    public static StringBuilder append(StringBuilder sb, String key, String value) {
        if (value == null) {
            return sb;
        }
        sb.append("<b>").append(android.text.TextUtils.htmlEncode(key)).append("</b>: ");
        if (value.startsWith("http://") || value.startsWith("https://")) {
            sb.append("<a href=\"").append(android.text.TextUtils.htmlEncode(value)).append("\">").append(android.text.TextUtils.htmlEncode(value)).append("</a>");
        } else {
            sb.append(android.text.TextUtils.htmlEncode(value));
        }
        return sb.append("<br>");
    }
}
