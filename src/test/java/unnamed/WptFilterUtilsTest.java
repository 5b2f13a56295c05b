/*
 * Checks the waypoint list filters of WptFilterUtils against four rows built by item(), asserting
 * which rows each rule keeps and in what order. The rows a to d differ in selection, type, folder,
 * date, distance and track id, so each filter keeps a different subset. The application is started
 * before the filters run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules of the waypoint list's filter. */
@RunWith(RobolectricTestRunner.class)
public class WptFilterUtilsTest {

	/**
	 * Wraps a waypoint at a fixed position whose title is the row's title. The folder goes in the
	 * waypoint's name field and the track id in sourceId. A date of 0 gives a waypoint with no
	 * date, which is how row d lacks one.
	 */
	private static WptFilterUtils.WptItem item(String title, String type, String folder, long date, double distance,
	                                           long trackId, boolean selected) {
		MapOverlayItem w = new MapOverlayItem(null, 0, 0, -3.0, 42.0, 0f, date == 0 ? null : new Date(date), 1, title, "");
		w.name = folder;
		w.sourceId = trackId;
		return new WptFilterUtils.WptItem() {
			public MapOverlayItem getWaypoint() { return w; }
			public double getDistance() { return distance; }
			public String getType() { return type; }
			public boolean isSelected() { return selected; }
		};
	}

	private static List<String> titles(List<WptFilterUtils.WptItem> items) {
		List<String> out = new ArrayList<>();
		for (WptFilterUtils.WptItem i : items) out.add(i.getWaypoint().getTitle());
		return out;
	}

	@Test
	public void filtersKeepWhatTheirRulesSay() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		List<WptFilterUtils.WptItem> all = Arrays.asList(
				item("a", "Spring", "---", 1000, 0, 7, true),
				item("b", "Hut", "Peaks", 2000, 500, 7, false),
				item("c", "Spring", "Peaks", 3000, 1000, 8, true),
				item("d", "Summit", "---", 0, 1500, -1, false));

		// Only a and c were built with selected set to true.
		assertEquals(Arrays.asList("a", "c"), titles(WptFilterUtils.filtrarSeleccionados(all)));
		// dates: both ends left out, no date never kept
		assertEquals(Arrays.asList("b"), titles(WptFilterUtils.filtrarPorFecha(all, 1000, 3000)));
		// distances: from included, to left out
		assertEquals(Arrays.asList("b", "c"), titles(WptFilterUtils.filtrarPorDistancia(all, 500, 1500)));
		// Rows a and d are the two whose folder is "---".
		assertEquals(Arrays.asList("a", "d"), titles(WptFilterUtils.filtrarSoloFolders(all)));
		// The rows kept are those whose folder field equals the name given: b and c are both in
		// "Peaks".
		assertEquals(Arrays.asList("b", "c"), titles(WptFilterUtils.filtrarWptPorTrack(all, "Peaks")));
		// types: grouped in the order asked
		assertEquals(Arrays.asList("b", "a", "c"), titles(WptFilterUtils.filtrarPorNombrePrescrito(all, "Hut\nSpring")));
		// With no types listed, every row comes back in its first order, not an empty list.
		assertEquals(all, WptFilterUtils.filtrarPorNombrePrescrito(all, ""));
		// by track name: the waypoints of the first track with that name
		Track t7 = new Track();
		t7.setBaseName("Loop");
		t7.trackId = 7;
		Track t8 = new Track();
		t8.setBaseName("Loop");
		t8.trackId = 8;
		// t7 and t8 share the name Loop, but only track 7's rows a and b come back, so c on track
		// 8 is left out.
		assertEquals(Arrays.asList("a", "b"), titles(WptFilterUtils.filtrarPorNombreTrack(all, "Loop", Arrays.asList(t7, t8))));
		// A name that no track has gives an empty list.
		assertEquals(0, WptFilterUtils.filtrarPorNombreTrack(all, "Other", Arrays.asList(t7, t8)).size());
	}
}
