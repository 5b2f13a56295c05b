/*
 * Immutable holder of one feed entry's four text fields; pubDate stays as the raw string, with no
 * date parsing.
 */
package unnamed;

/**
 * One entry of a news feed.
 */
public class FeedItem {
    public final String title;
    public final String link;
    public final String description;
    public final String pubDate;

    public FeedItem(String title, String link, String description, String pubDate) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.pubDate = pubDate;
    }
}
