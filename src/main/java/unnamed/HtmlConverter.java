package unnamed;

import android.text.TextUtils;

/**
 * Turns a plain text description into HTML: special characters escaped and line breaks as
 * &lt;br&gt;. Text that already starts with a tag is taken as HTML and kept.
 */
public class HtmlConverter {

    public static String toHtml(String text) {
        if (text == null) return null;
        if (text.trim().startsWith("<")) return text;
        return TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br>");
    }
}
