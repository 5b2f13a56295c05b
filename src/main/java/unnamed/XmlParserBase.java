/*
 * Drives an XmlPullParser over a UTF-8 stream and calls subclass hooks for start tags, text and
 * end tags, keeping a stack of open tag names. Subclasses read attributes and the current tag name
 * through the shared parser inside onStartTag, and the text field inside onEndTag. The parser is
 * created once and reused across parse calls, and all parse state lives in instance fields shared
 * by those calls.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlParserBase {
    public Stack tagStack;
    public XmlPullParser parser;
    /**
     * Latest text event since the most recent start or end tag; null inside onStartTag and after
     * each end tag.
     */
    public String text;

    public XmlParserBase() {
        tagStack = new Stack();
    }

    public abstract void onStartTag();

    public abstract void onEndTag();

    public void onText(String text) {
        this.text = text;
    }

    public final void parse(InputStream in) {
        try {
            try {
                // Created on the first parse and reused; the stack is cleared each time so a
                // failed earlier parse leaves no stale names.
                if (parser == null) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    parser = factory.newPullParser();
                }
                tagStack.clear();
                parser.setInput(in, "UTF-8");
                int evt = parser.getEventType();
                while (evt != XmlPullParser.END_DOCUMENT) {
                    switch (evt) {
                        case XmlPullParser.START_TAG:
                            text = null;
                            // onStartTag runs before the push, so inside it the stack holds only
                            // the ancestors of the current tag.
                            onStartTag();
                            tagStack.push(parser.getName());
                            break;
                        case XmlPullParser.TEXT:
                            // Each TEXT event overwrites the previous one by default, so only the
                            // last text before an end tag survives.
                            onText(parser.getText());
                            break;
                        case XmlPullParser.END_TAG:
                            // Popped before onEndTag, so that hook also sees only the ancestors on
                            // the stack.
                            tagStack.pop();
                            onEndTag();
                            // Reset after the hook so this element's text can't reach its parent's
                            // end tag.
                            text = null;
                            break;
                    }
                    evt = parser.next();
                }
            } catch (IOException e) {
                // I/O errors pass through unchanged; any other failure is wrapped in
                // XmlParseException, with the parser's position text when a parser exists.
                throw e;
            } catch (Exception e) {
                if (parser != null) {
                    throw new XmlParseException(parser.getPositionDescription(), e);
                } else {
                    throw new XmlParseException(e);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions without declaring them
            throw rethrowUnchecked(thrown);
        }
    }

    public String getAttribute(String name) {
        return parser.getAttributeValue(null, name);
    }

    /**
     * Absent attributes give null; a present but malformed value throws NumberFormatException from
     * the parse call, as in the two methods below.
     */
    public Double getDoubleAttribute(String name) {
        String text = getAttribute(name);
        return text != null ? Double.parseDouble(text) : null;
    }

    public Integer getIntAttribute(String name) {
        String text = getAttribute(name);
        return text != null ? Integer.parseInt(text) : null;
    }

    public Long getLongAttribute(String name) {
        String text = getAttribute(name);
        return text != null ? Long.parseLong(text) : null;
    }

    public String getCurrentTagName() {
        return parser.getName();
    }

    /**
     * The unchecked cast to the inferred type parameter lets a checked exception escape without a
     * throws clause; the RuntimeException return type only lets callers write throw before the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
