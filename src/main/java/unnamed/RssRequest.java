/*
 * Fetches an RSS 2.0 document over HTTP and turns it into an RssFeed. Builder gets the address
 * from ServiceUrls, falling back to FEED_URL. start runs load on the given executor and reports to
 * the listener; load and parse can also be called directly, and then they throw instead. parse
 * walks the pull-parser events once and uses the inItem and inImage flags to decide whether a
 * title, link or description tag belongs to an entry, to the channel image or to the channel
 * itself.
 */
package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Downloads and parses the app's news feed (RSS 2.0) on an executor; the listener gets the feed or
 * the error. The address can be changed with the setting service_url_rss.
 */
public class RssRequest {
    public static final String FEED_URL = "https://www.oruxmaps.com/feed/";

    public final String url;
    /**
     * Read when the background task ends, not when start is called. While it is null, both the
     * result and the error are dropped.
     */
    public Callback3 listener;

    RssRequest(String url) {
        this.url = url;
    }

    public void setListener(Callback3 listener) {
        this.listener = listener;
    }

    public void start(Executor executor) {
        executor.execute(() -> {
            RssFeed feed;
            // Any failure, whether network, status or parsing, goes to onError. onSuccess runs
            // only after load has returned, and it runs on the executor's thread.
            try {
                feed = load();
            } catch (Exception e) {
                if (listener != null) listener.onError(e);
                return;
            }
            if (listener != null) listener.onSuccess(feed);
        });
    }

    public RssFeed load() throws Exception {
        // The try-with-resources block closes the response once parse has finished or has thrown.
        try (HttpResponse response = HttpUtil.createClientForUrl(url, 15000L, 30000L, null, null)
                .newCall(HttpUtil.buildUrlRequest(url, null, null)).execute()) {
            // An unsuccessful response or a missing body becomes an HttpRequestException that
            // carries the status code.
            if (!response.isSuccessful() || response.body() == null)
                throw new HttpRequestException(response.code());
            return parse(response.body().byteStream());
        }
    }

    /** Reads an RSS 2.0 document: the channel's fields and each item's title, link, description and date. */
    public static RssFeed parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        String title = null, link = null, description = null, language = null, lastBuildDate = null, imageUrl = null, copyright = null;
        String iTitle = null, iLink = null, iDescription = null, iDate = null;
        List<FeedItem> items = new ArrayList<>();
        boolean inItem = false, inImage = false;
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    inItem = true;
                    // Clearing the entry fields here stops a value from the previous entry from
                    // leaking into an entry that lacks that tag.
                    iTitle = iLink = iDescription = iDate = null;
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if (inItem) {
                    // Inside an item, these tags fill the entry and never the channel. nextText
                    // consumes up to the matching end tag, so those end tags never reach the
                    // END_TAG branch.
                    switch (tag) {
                        case "title": iTitle = parser.nextText(); break;
                        case "link": iLink = parser.nextText(); break;
                        case "description": iDescription = parser.nextText(); break;
                        case "pubDate": iDate = parser.nextText(); break;
                        default: break;
                    }
                } else if (inImage) {
                    // Only the image's url is kept, so the image's own title and link cannot
                    // overwrite the channel's.
                    if ("url".equals(tag)) imageUrl = parser.nextText();
                } else {
                    switch (tag) {
                        case "title": title = parser.nextText(); break;
                        case "link": link = parser.nextText(); break;
                        case "description": description = parser.nextText(); break;
                        case "language": language = parser.nextText(); break;
                        case "lastBuildDate": lastBuildDate = parser.nextText(); break;
                        case "copyright": copyright = parser.nextText(); break;
                        default: break;
                    }
                }
            } else if (ev == XmlPullParser.END_TAG) {
                if ("item".equals(parser.getName())) {
                    inItem = false;
                    // An entry is added at its closing tag, even when all four of its fields
                    // stayed null.
                    items.add(new FeedItem(iTitle, iLink, iDescription, iDate));
                } else if ("image".equals(parser.getName())) {
                    inImage = false;
                }
            }
        }
        // A document with a channel title but no items still parses, giving a feed with no
        // entries. Only a document missing both is rejected.
        if (title == null && items.isEmpty()) throw new java.io.IOException("not an RSS feed");
        return new RssFeed(title, link, description, language, lastBuildDate, imageUrl, items, copyright);
    }

    public static class Builder {
        public Builder() {
        }

        public RssRequest build() {
            // The address is looked up on every build call, so a changed setting applies to the
            // next request.
            return new RssRequest(ServiceUrls.get("rss", FEED_URL));
        }
    }
}
