/*
 * Loads an RSS feed on the shared executor and publishes it through LiveData. On success the feed
 * goes to feedData; on error an empty feed goes to feedData and an error message to statusData.
 * getFeedData creates feedData lazily and must be called before a result is posted, because
 * postFeed writes to feedData directly.
 */
package unnamed;

import androidx.lifecycle.LiveData;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

public class RssViewModel extends BaseViewModel {

    public RssLiveData feedData;

    public final RssLiveData statusData = new RssLiveData();

    public void loadFeed() {
        RssRequest request = new RssRequest.Builder().build();
        request.setListener(new Callback3() {
            @Override
            public void onError(Exception e) {
                postFeed(new RssFeed(null,null,null,null,null,null,new ArrayList<>(),null));
                statusData.postValue(Aplicacion.instance.getString(R.string.err_rss));
            }

            @Override
            public void onSuccess(RssFeed rssFeed) {
                postFeed(rssFeed);
            }
        });
        // Posting uses postValue, so the listener may run on the executor's thread.
        request.start(AppExecutors.getExecutor());
    }

    public RssLiveData getFeedData() {
        if (feedData == null) {
            feedData = new RssLiveData();
        }
        return feedData;
    }

    public LiveData getStatusData() {
        return statusData;
    }

    public void clearStatus() {
        // setValue rather than postValue, so this must be called on the main thread.
        statusData.setValue(null);
    }

    public final void postFeed(RssFeed rssFeed) {
        feedData.postValue(rssFeed);
    }

}
