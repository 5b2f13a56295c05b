package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers for reading trimmed values and matching tag names on an XmlPullParser.
 */
public abstract class XmlPullUtils {

    /**
     * Returns an attribute's value as a trimmed string.
     */
    public static final String getAttributeTrimmed(XmlPullParser xmlPullParser, TextTag key) {
        // A null namespace makes the parser match the attribute by name without checking its
        // namespace.
        String attributeValue = xmlPullParser.getAttributeValue(null, key.a());
        // A missing attribute returns null rather than an empty string.
        return attributeValue == null ? null : p17.z0(attributeValue).toString();
    }

    /**
     * Checks, ignoring case, whether the current tag is named after the key.
     */
    public static final boolean isTagNamed(XmlPullParser xmlPullParser, TextTag key) {
        return o17.r(xmlPullParser.getName(), key.a(), true);
    }

    /**
     * Returns the next text event inside a tag, trimmed.
     */
    public static final String nextTrimmedText(XmlPullParser xmlPullParser)
            throws IOException, XmlPullParserException {
        // The parser must be on a START_TAG event, otherwise nextText throws.
        String nextText = xmlPullParser.nextText();
        return nextText == null ? null : p17.z0(nextText).toString();
    }
}
