/*
 * Checks that RssViewModel loads a feed from a local feed server into its feed LiveData, newest
 * post first, and that with the server down it publishes an empty feed plus an error status, which
 * clearStatus removes. The server's URL goes into the default preferences under the rss service
 * key before the model loads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubs.server.FeedServer;

/** The news feed: loaded from the feed server, newest post first; a failed load says so. */
@RunWith(RobolectricTestRunner.class)
public class RssViewModelTest {

	/**
	 * Gives up silently after about ten seconds; a timeout then shows up as a failed assertion
	 * further on.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Test
	public void feedIsLoadedAndAFailedLoadGivesAnEmptyFeedAndAStatus() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		FeedServer server = new FeedServer();
		server.channelTitle = "Trail news";
		server.posts.add(new FeedServer.Post("Version 10 out", "New maps & themes", 1_700_000_000_000L));
		server.posts.add(new FeedServer.Post("Winter tips", "Keep the battery warm", 1_710_000_000_000L));
		server.start();
		try {
			PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "rss", server.url()).commit();
			RssViewModel model = new RssViewModel();
			RssLiveData<RssFeed> feed = model.getFeedData();
			model.loadFeed();
			await(() -> feed.getValue() != null);
			RssFeed f = feed.getValue();
			assertEquals("Trail news", f.title);
			assertEquals(2, f.items.size());
			// Winter tips carries the later timestamp, so it comes first though it was added
			// second.
			assertEquals("Winter tips", f.items.get(0).title);
			assertEquals("New maps & themes", f.items.get(1).description);
			assertEquals(server.url().replace("/feed/", "/?p=1700000000000"), f.items.get(1).link);
			assertNull(model.getStatusData().getValue());

			server.down = true;
			// Clearing the value lets the await below tell the new load apart from the earlier
			// one.
			feed.setValue(null);
			model.loadFeed();
			await(() -> feed.getValue() != null && model.getStatusData().getValue() != null);
			assertEquals(0, feed.getValue().items.size());
			assertEquals(app.getString(R.string.err_rss), model.getStatusData().getValue());
			model.clearStatus();
			assertNull(model.getStatusData().getValue());
		} finally {
			server.stop();
		}
	}
}
