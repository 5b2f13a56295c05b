/*
 * Lets callers add feed items and get back a raw List for a string.
 */
package unnamed;

import java.util.List;

public interface FeedSource {
    void add(FeedItem feedItem);

    List findItems(String str);
}
