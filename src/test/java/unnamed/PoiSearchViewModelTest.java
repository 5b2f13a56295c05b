/*
 * Checks the POI search view model against local Overpass and Nominatim servers that both serve
 * one shared sample of seven OSM nodes. The servers start once for the class, and before each test
 * their URLs are written into the default preferences so the view model sends its requests there.
 * Each test starts a search, then polls the results LiveData through await until a non-loading
 * value arrives; names turns a Success into its POI names in the order given.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.data.overpass.OverpassSearchResult;
import com.obdera.oruxmaps.data.overpass.PoiSearchParams;
import com.obdera.oruxmaps.data.overpass.PointOfInterest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.NominatimServer;
import stubs.server.OsmData;
import stubs.server.OverpassServer;

/** POI search: nearby places by category (Overpass) and by name (Nominatim), listed by distance. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchViewModelTest {

	/**
	 * Nodes 1 to 4, 6 and 7 lie inside the box used by the category searches, node 5 lies outside
	 * it, and node 7 has no name.
	 */
	private static final String OSM = "<osm version=\"0.6\">"
			+ "<node id=\"1\" lat=\"42.8805\" lon=\"-8.5440\"><tag k=\"amenity\" v=\"cafe\"/><tag k=\"name\" v=\"Café Central\"/></node>"
			+ "<node id=\"2\" lat=\"42.8790\" lon=\"-8.5420\"><tag k=\"amenity\" v=\"restaurant\"/><tag k=\"name\" v=\"Casa Manolo\"/></node>"
			+ "<node id=\"3\" lat=\"42.8900\" lon=\"-8.5300\"><tag k=\"amenity\" v=\"cafe\"/><tag k=\"name\" v=\"Café do Porto\"/></node>"
			+ "<node id=\"4\" lat=\"42.8800\" lon=\"-8.5450\"><tag k=\"amenity\" v=\"pharmacy\"/><tag k=\"name\" v=\"Farmacia Rúa Nova\"/></node>"
			+ "<node id=\"5\" lat=\"43.3700\" lon=\"-8.4000\"><tag k=\"amenity\" v=\"cafe\"/><tag k=\"name\" v=\"Café Lonxe\"/></node>"
			+ "<node id=\"6\" lat=\"42.8810\" lon=\"-8.5460\"><tag k=\"tourism\" v=\"viewpoint\"/><tag k=\"name\" v=\"Miradoiro Central\"/></node>"
			+ "<node id=\"7\" lat=\"42.8801\" lon=\"-8.5441\"><tag k=\"amenity\" v=\"bench\"/></node>"
			+ "</osm>";

	private static OverpassServer overpass;
	private static NominatimServer nominatim;

	@BeforeClass
	public static void startServers() throws Exception {
		OsmData data = new OsmData(OSM);
		overpass = new OverpassServer(data);
		overpass.start();
		nominatim = new NominatimServer(data);
		nominatim.start();
	}

	@AfterClass
	public static void stopServers() {
		overpass.stop();
		nominatim.stop();
	}

	@Before
	public void pointTheServicesHere() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		// commit writes synchronously, so the URLs are in place before any view model reads them.
		PreferenceStore.defaultPrefs().edit()
				.putString(ServiceUrls.PREFIX + "overpass", overpass.url())
				.putString(ServiceUrls.PREFIX + "nominatim_api", nominatim.url())
				.commit();
	}

	/**
	 * Up to 500 rounds of about 20 ms, roughly ten seconds; each round runs the main looper so
	 * posted values reach the LiveData, and Loading counts as no answer yet.
	 */
	private static OverpassSearchResult await(PoiSearchViewModel vm) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			OverpassSearchResult r = vm.getResults().getValue();
			if (r != null && r != OverpassSearchResult.Loading.INSTANCE) return r;
			Thread.sleep(20);
		}
		throw new AssertionError("no answer");
	}

	/**
	 * Casts to Success, so an Error result ends the test with a ClassCastException.
	 */
	private static List<String> names(OverpassSearchResult r) {
		List<String> names = new ArrayList<>();
		for (PointOfInterest p : ((OverpassSearchResult.Success) r).getPois()) names.add(p.getName());
		return names;
	}

	@Test
	public void nearbyPlacesOfACategoryAreListedByDistance() throws Exception {
		PoiSearchViewModel vm = new PoiSearchViewModel();
		// The location is node 3, so Café do Porto is 0 km away; Café Central is about 1.06 km
		// south and 1.14 km west, about 1.56 km in all, within 0.1 of the 1.6 checked below.
		vm.setLocation(42.8900, -8.5300);
		// Only nodes 1 and 3 are cafés inside the box and no node is a bar; node 5 is a café but
		// lies outside the box.
		vm.searchPois(new PoiSearchParams(42.87, -8.56, 42.90, -8.52, Arrays.asList("cafe", "bar"), "", 50));
		OverpassSearchResult r = await(vm);
		assertEquals(Arrays.asList("Café do Porto", "Café Central"), names(r));
		List<PointOfInterest> pois = ((OverpassSearchResult.Success) r).getPois();
		assertEquals(0.0, pois.get(0).getDistance(), 0.001);
		assertEquals(1.6, pois.get(1).getDistance(), 0.1); // km
	}

	@Test
	public void placesAreFoundByName() throws Exception {
		PoiSearchViewModel vm = new PoiSearchViewModel();
		// Café Central is about 98 m from here and Miradoiro Central about 138 m, which gives the
		// order checked below.
		vm.setLocation(42.8800, -8.5450);
		vm.searchPoisByQuery("central", Collections.emptyList(), 10);
		OverpassSearchResult r = await(vm);
		assertEquals(Arrays.asList("Café Central", "Miradoiro Central"), names(r));
		// The category reported is the tag key, not its value.
		assertEquals("amenity", ((OverpassSearchResult.Success) r).getPois().get(0).getCategory());
		// a category alone is searched by its term
		vm.searchPoisByQuery("", Collections.singletonList("pharmacy"), 10);
		assertEquals(Collections.singletonList("Farmacia Rúa Nova"), names(await(vm)));
		// queries records each term Nominatim received, so the last entry is the one sent for the
		// category alone.
		assertEquals("pharmacy", nominatim.queries.get(nominatim.queries.size() - 1));
	}

	@Test
	public void aServerErrorAndAnEmptyAreaGiveTheirResults() throws Exception {
		PoiSearchViewModel vm = new PoiSearchViewModel();
		// a bad Overpass regex (a term with an unbalanced bracket): HTTP 400
		vm.searchPois(new PoiSearchParams(42.87, -8.56, 42.90, -8.52, Collections.singletonList("caf("), "", 50));
		OverpassSearchResult r = await(vm);
		assertTrue(r instanceof OverpassSearchResult.Error);
		// The message carries the HTTP status code the server answered with.
		assertEquals("Server error: 400", ((OverpassSearchResult.Error) r).getMessage());
		// a name with an unbalanced bracket is searched as plain text
		vm.searchPois(new PoiSearchParams(42.87, -8.56, 42.90, -8.52, Collections.emptyList(), "caf(", 50));
		// No name in the sample contains that text, so the answer is an empty Success rather than
		// an Error.
		assertEquals(Collections.emptyList(), names(await(vm)));
		// nothing in the area: an empty list, not an error
		vm.searchPois(new PoiSearchParams(10.0, 10.0, 10.1, 10.1, Collections.singletonList("cafe"), "", 50));
		r = await(vm);
		assertEquals(Collections.emptyList(), names(r));
		// a name search with no match
		vm.searchPoisByQuery("zzz", Collections.emptyList(), 10);
		assertEquals(Collections.emptyList(), names(await(vm)));
	}
}
