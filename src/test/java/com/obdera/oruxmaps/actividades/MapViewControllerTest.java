package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MosaicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The map's tile grid and its screen/map coordinate rules. */
@RunWith(RobolectricTestRunner.class)
public class MapViewControllerTest {

	@Test
	public void tileGridCoversTwiceTheViewUpToItsCap() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		int saved = MosaicView.viewSize;
		try {
			MosaicView.viewSize = 1024;
			int[] out = new int[3];
			MapViewController.computeTileLayout(256, out);
			assertArrayEquals(new int[]{81, 256, 9}, out);
			// never less than 3 x 3
			MapViewController.computeTileLayout(2048, out);
			assertArrayEquals(new int[]{9, 2048, 3}, out);
			// small tiles: the count stops at 900
			MapViewController.computeTileLayout(32, out);
			assertEquals(900, out[0]);
			assertEquals(65, out[2]);
		} finally {
			MosaicView.viewSize = saved;
		}
	}

	@Test
	public void rotatedMapTurnsScreenMovesIntoMapMoves() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		ActivityController<ActivityMap2> screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		MapViewController map = screen.get().getMapController();
		assertTrue(map.hasMap());
		// level 10 of the map shown, at image zoom 1 (the screen comes up at image zoom 0)
		map.switchMap(map.getCurrentMap(), 10, 1f, true, true, null);

		map.setRotated(true);
		map.rotateDelta(90);
		// a sideways screen move on a map turned a quarter moves the map north-south
		Location before = new Location(MapViewController.getCenterLocation(map));
		map.panByPixels(-200, 0);
		Location after = MapViewController.getCenterLocation(map);
		assertEquals("within a pixel", before.getLongitude(), after.getLongitude(), 0.002);
		assertTrue(before.getLatitude() + " -> " + after.getLatitude(), after.getLatitude() > before.getLatitude() + 0.2);
		screen.pause().stop().destroy();
	}
}
