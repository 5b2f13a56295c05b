package unnamed;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Map files of each kind are listed and drawn through their readers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFormatsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Aplicacion app;

	@Before
	public void start() {
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
	}

	/** After a Mapsforge tile was drawn, a map refresh (on the main thread) redraws without looping. */
	@Test
	public void mapsforgeTileThenRefresh() throws Exception {
		File file = MapsforgeTestMap.write(new File(folder.newFolder("maps"), "lake.map"), 40.40, -3.72, 40.42, -3.70);
		MapSource map = MapLoaderFactory.load(file, MapSource.LayerKind.MAPSFORGE);
		int[] px = map.levels[map.indexForZoom(13)].getProjection().getTransformedInts(40.41, -3.71, new int[2]);
		Bitmap tile = map.readTile(px[0] / map.getTileSize(), px[1] / map.getTileSize(), 13, false);
		assertNotNull(tile);
		MapRefresher.getInstance().notifyChange(null);
		ShadowLooper.idleMainLooper();
	}
}
