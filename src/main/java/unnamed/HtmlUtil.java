package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small HTML helpers: the value part of a preference summary (rendered with Html.fromHtml) and
 * tag handling in KML descriptions.
 */
public final class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * A value for a summary: bold, escaped, on a new line when it follows other text
     * (separator true). A null value gives "".
     */
    public static String prefixSeparator(String value, boolean separator) {
        if (value == null || value.isEmpty()) return "";
        return (separator ? "<br>" : "") + "<b>" + TextUtils.htmlEncode(value) + "</b>";
    }

    public static String format(String value, boolean separator) {
        return prefixSeparator(value, separator);
    }

    public static String formatValue(String value, boolean separator) {
        return prefixSeparator(value, separator);
    }

    /** The src of each &lt;tag src="..."&gt; in html, in order. */
    public static List<String> extractTags(String html, String tag) {
        List<String> result = new ArrayList<>();
        if (html == null) return result;
        Matcher m = Pattern.compile("<" + tag + "\\b[^>]*?\\bsrc\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(html);
        while (m.find()) {
            result.add(m.group(2));
        }
        return result;
    }

    /** html without any &lt;tag&gt;...&lt;/tag&gt; block or lone &lt;tag .../&gt;. */
    public static String removeTag(String html, String tag) {
        if (html == null) return null;
        String out = html.replaceAll("(?is)<" + tag + "\\b[^>]*>.*?</" + tag + "\\s*>", "");
        return out.replaceAll("(?is)<" + tag + "\\b[^>]*/?>", "");
    }
}
