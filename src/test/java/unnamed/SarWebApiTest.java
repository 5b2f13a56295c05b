/*
 * Saves a SAR search locally, syncs it to a local SAR server named in the sar_server_url setting
 * and reads it back through SarWebApi, then checks the listing, access under another account and
 * deletion. A second test checks that the Gson from ApiHost reads and writes dates in UTC whatever
 * the default time zone is.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTeam;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import stubs.server.SarServer;

/** A search synced with the SAR web service (the setting points at a stand-in) is read back from it. */
@RunWith(RobolectricTestRunner.class)
public class SarWebApiTest {

	@Test
	@SuppressWarnings("unchecked")
	public void uploadedSearchIsReadBackFromTheServer() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		new File(app.getAppDirectory() + AppConstants.TEMP_DIR).mkdirs();
		new File(app.getCacheDir(), "temp_sar").mkdirs();
		// A signed-in account is saved and loaded first; the address and password used below match
		// this profile.
		UserProfiles.saveUserProfile(new Credentials(1L, "sar@example.org", "pw", "Sar", "", new Date(0), 0, 70f, 175f, true, 0L));
		app.loadAccount(false);

		SarSearch search = new SarSearch("Lost hiker", "north face");
		search.setStartDate(1000L);
		search.setEndDate(2000L);
		SarSession day1 = new SarSession(search.getId(), "Day 1", "");
		day1.setSessionZone(new SarZone(search.getId(), "North", ""));
		SarTeamSession alpha = new SarTeamSession(search.getId(), day1.getId(), "Alpha day 1", "");
		alpha.setTeam(new SarTeam("Alpha", ""));
		day1.teamSessions.add(alpha);
		search.sessions.add(day1);
		SarDatabase db = SarDatabase.getInstance();
		db.open();
		// Saved locally first, so the search starts on the pending list.
		db.saveSearch(search);
		db.close();

		SarServer server = new SarServer();
		server.start();
		try {
			PreferenceStore.getPreferences(app.config.placeholder).edit().putString("sar_server_url", server.url()).commit();
			assertTrue(SarWebApi.syncItem(search));
			db.open();
			// A successful sync takes the search off the pending list.
			assertFalse("marked synced", ((java.util.List<SarSearch>) db.listPendingSearches()).stream().anyMatch(x -> x.getId().equals(search.getId())));
			db.close();

			SarSearch back = SarWebApi.getSearch("sar@example.org", "pw", search.getId(), 0);
			assertNotNull(back);
			assertEquals(search.getId(), back.getId());
			assertEquals("Lost hiker", back.getName());
			assertEquals(1000L, back.getStartDate());
			assertEquals(1, back.sessions.size());
			assertEquals(day1.getSessionZone().getId(), back.sessions.get(0).getSessionZone().getId());
			assertEquals("Alpha", back.sessions.get(0).teamSessions.get(0).getTeam().getName());
			// The server records which team serves each session, keyed by session id.
			assertEquals(alpha.getTeam().getId(), server.searches.get(search.getId()).sessionTeams.get(day1.getId()));

			assertArrayEquals(new String[]{search.getId()}, SarWebApi.getSearches("sar@example.org", "pw", 0, 5000));
			// The same search asked for under another account gives null.
			assertNull("someone else's search", SarWebApi.getSearch("other@example.org", "pw", search.getId(), 0));
			assertTrue(SarWebApi.deleteSearch("sar@example.org", "pw", search.getId()));
			// A second delete of the same id reports false.
			assertFalse(SarWebApi.deleteSearch("sar@example.org", "pw", search.getId()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void apiDatesMarkedUtcAreReadAndWrittenInUtc() {
		TimeZone saved = TimeZone.getDefault();
		// A zone away from UTC, so a date read or written in local time would differ from the
		// expected value; the old default is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			Gson gson = ApiHost.createGson();
			assertEquals(1577880000000L, gson.fromJson("\"2020-01-01T12:00:00Z\"", Date.class).getTime());
			assertEquals("\"2020-01-01T12:00:00Z\"", gson.toJson(new Date(1577880000000L)));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
