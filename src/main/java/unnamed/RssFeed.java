/*
 * Immutable value holding one parsed RSS channel, built by RssRequest.parse. Any field whose tag
 * was missing from the document stays null.
 */
package unnamed;

import java.util.List;

/**
 * A news feed (RSS 2.0 channel) and its entries.
 */
public class RssFeed {
    public final String title;
    public final String link;
    public final String description;
    public final String language;
    public final String lastBuildDate;
    public final String imageUrl;
    /**
     * The entries in document order; the constructor stores the given list itself rather than a
     * copy.
     */
    public final List<FeedItem> items;
    public final String copyright;

    public RssFeed(String title, String link, String description, String language, String lastBuildDate,
                   String imageUrl, List<FeedItem> items, String copyright) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.language = language;
        this.lastBuildDate = lastBuildDate;
        this.imageUrl = imageUrl;
        this.items = items;
        this.copyright = copyright;
    }
}
