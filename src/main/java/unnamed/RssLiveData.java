package unnamed;

import androidx.lifecycle.MutableLiveData;

/**
 * Observable holder of the news feed screen's data (the feed, or a status text).
 */
public class RssLiveData<T> extends MutableLiveData<T> {
    public RssLiveData() {
    }

    public RssLiveData(T value) {
        super(value);
    }
}
