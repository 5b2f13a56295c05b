package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the server's XML answer to a track upload: the number in its "code" element (0 is success,
 * others index the mt_errors messages) and the id the server gave the track ("id"). A reply
 * without a code is an error.
 */
public class UploadResponseParser {

    public static class Result {
        public int code = -1;
        public long serverId;
    }

    public UploadResponseParser() {
    }

    public Result parse(String xml) throws Exception {
        if (xml == null) throw new Exception("empty response");
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        Result r = new Result();
        boolean hasCode = false;
        int ev = p.getEventType();
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                if ("code".equalsIgnoreCase(p.getName())) {
                    r.code = Integer.parseInt(p.nextText().trim());
                    hasCode = true;
                } else if ("id".equalsIgnoreCase(p.getName())) {
                    r.serverId = Long.parseLong(p.nextText().trim());
                }
            }
            ev = p.next();
        }
        if (!hasCode) throw new Exception("no code in response");
        return r;
    }
}
