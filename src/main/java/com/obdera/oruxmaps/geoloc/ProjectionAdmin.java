package com.obdera.oruxmaps.geoloc;

import com.obdera.oruxmaps.mapas.PuntoCalibracionMapa;

import java.util.ArrayList;

import unnamed.CoordinateSystems;
import unnamed.MapPoint;

/**
 * Projection names and parameters of the older map code; the codes are those of
 * CoordinateSystems.getProjectionCode (0 = not supported).
 */
public class ProjectionAdmin {

	public static final String[] PROJECTIONS_NAME = {
			"", "", "UTM", "Mercator", "Swiss Grid", "Latitude/Longitude", "Irish Grid", "Swiss Grid",
			"Lambert Conformal Conic", "Transverse Mercator", "Polyconic", "", "Lambert Azimuthal Equal Area",
			"France Lambert I", "France Lambert II", "France Lambert III", "", "Swedish Grid",
			"British National Grid", "VICGRID94", "VICMAP-TM", "Montana State Plane", "Italy Grid Zone 1",
			"Italy Grid Zone 2", "VICGRID", "New Zealand Grid"};

	/** Code of the projection name (type 0: OziExplorer names, 1: the other naming). */
	public static int determinaProjection(String name, String params, int type) {
		return CoordinateSystems.getProjectionCode(name, params, type);
	}

	/**
	 * The projection's parameter string from the calibration's parameters; for UTM the zone comes
	 * from the first calibration point with a grid zone when the parameters give none.
	 */
	public static String parametriza(int projection, String params, ArrayList<PuntoCalibracionMapa> points) {
		ArrayList<MapPoint> none = new ArrayList<>();
		String res = CoordinateSystems.buildCoordinateString(projection, params, none, 0);
		if (projection == 2 && (res == null || res.isEmpty())) {
			for (PuntoCalibracionMapa p : points) {
				if (p.grid != null) {
					return p.grid.trim();
				}
			}
		}
		return res == null || res.isEmpty() ? params : res;
	}
}
