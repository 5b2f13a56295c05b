/*
 * Builds a SAR search holding a target, two sessions on one zone and a team session with a team,
 * saves it through the SarDatabase singleton and reads it back. The checks cover the stored
 * fields, that a zone referenced from several places comes back as one shared object, the
 * pending-sync state, and what deleting the search removes. The database is opened before use and
 * closed in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeam;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The SAR database: a search is stored with everything it holds and deleted with it. */
@RunWith(RobolectricTestRunner.class)
public class SarDatabaseTest {

	/**
	 * listPendingSearches returns an untyped list, hence the cast; only the ids are compared.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> pending(SarDatabase db) {
		return ((List<SarSearch>) db.listPendingSearches()).stream().map(SarSearch::getId).collect(Collectors.toList());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void searchKeepsItsRelationsAndDeletingItCascades() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		// Runs whatever startup left queued on the main looper before the database is touched.
		ShadowLooper.idleMainLooper();
		SarSearch search = new SarSearch("Lost hiker", "north face");
		search.setStartDate(1000L);
		SarTarget target = new SarTarget(search.getId(), "Hiker", "red coat");
		target.getPictures().addAll(Arrays.asList("a.jpg", "b.jpg"));
		target.setLocationLatCoordinates(42.5);
		target.setLocationLonCoordinates(-3.25);
		search.targets.add(target);
		SarZone zone = new SarZone(search.getId(), "North", "");
		SarTeam team = new SarTeam("Alpha", "");
		team.setPhone("600");
		SarSession day1 = new SarSession(search.getId(), "Day 1", "");
		day1.setSessionZone(zone);
		SarTeamSession alpha = new SarTeamSession(search.getId(), day1.getId(), "Alpha day 1", "");
		alpha.setTeam(team);
		alpha.setSessionTeamLimits(zone);
		day1.teamSessions.add(alpha);
		SarSession day2 = new SarSession(search.getId(), "Day 2", "");
		day2.setSessionZone(zone);
		search.sessions.add(day1);
		search.sessions.add(day2);
		assertFalse("ids are unique", search.getId().equals(day1.getId()));

		SarDatabase db = SarDatabase.getInstance();
		db.open();
		try {
			db.saveSearch(search);
			SarSearch back = db.getSearch(search.getId());
			assertEquals("Lost hiker", back.getName());
			assertEquals(1000L, back.getStartDate());
			assertTrue(back.iAmOwner());
			assertEquals(Arrays.asList("a.jpg", "b.jpg"), back.targets.get(0).getPictures());
			assertEquals(42.5, back.targets.get(0).getLocationLatCoordinates(), 0);
			assertEquals(2, back.sessions.size());
			// The order of the sessions read back is not relied on, so day 1 is picked by id and
			// day 2 is the other one.
			SarSession s1 = back.sessions.get(0).getId().equals(day1.getId()) ? back.sessions.get(0) : back.sessions.get(1);
			SarSession s2 = s1 == back.sessions.get(0) ? back.sessions.get(1) : back.sessions.get(0);
			SarTeamSession ts = s1.teamSessions.get(0);
			assertEquals("600", ts.getTeam().getPhone());
			// one zone mentioned three times is one object
			assertSame(s1.getSessionZone(), s2.getSessionZone());
			assertSame(s1.getSessionZone(), ts.getSessionTeamLimits());
			// The zone is stored once, not once per reference.
			assertEquals(1, ((List<SarZone>) db.listZones()).stream().filter(z -> z.getId().equals(zone.getId())).count());

			// a local save is pending until marked synced
			assertTrue(pending(db).contains(search.getId()));
			// Marking the search synced takes it off the pending list.
			db.updateSearchSync(search.getId(), true, 5L);
			assertFalse(pending(db).contains(search.getId()));

			// Deleting the read-back copy removes its sessions, team sessions, targets and zone
			// along with it.
			db.deleteItem(back);
			assertNull(db.getSearch(search.getId()));
			assertNull(db.getSession(day1.getId()));
			assertNull(db.getTeamSession(alpha.getId()));
			assertNull(db.getTarget(target.getId()));
			assertNull(db.getZone(zone.getId()));
			// teams are shared between searches and stay
			assertNotNull(db.getTeam(team.getId()));
		} finally {
			db.close();
		}
	}
}
