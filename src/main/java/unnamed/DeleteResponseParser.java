package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the server's XML answer to a track delete: the number in its first "code" element (0 is
 * success, others index the mt_errors messages). A reply without a code is an error.
 */
public class DeleteResponseParser {

    public static class Result {
        public int code = -1;
    }

    public DeleteResponseParser() {
    }

    public Result parse(String xml) throws Exception {
        if (xml == null) throw new Exception("empty response");
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        Result r = new Result();
        int ev = p.getEventType();
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG && "code".equalsIgnoreCase(p.getName())) {
                r.code = Integer.parseInt(p.nextText().trim());
                return r;
            }
            ev = p.next();
        }
        throw new Exception("no code in response");
    }
}
