package unnamed;

import java.util.Date;
import java.util.Map;

/** A waypoint that is an OpenStreetMap node (type 91): the node's id, version and tags. */
public class MapInfo extends OsmNode {

	public MapInfo(Track track, int x, int y, double latitude, double longitude, float altitude, Date date, int type, String title, String description) {
		super(track, x, y, latitude, longitude, altitude, date, type, title, description);
	}

	/** The waypoint as an OSM node. */
	public MapInfo(MapOverlayItem item) {
		super(item);
	}

	/** The tags of the node, key to value. */
	public Map getTagMap() {
		return toMap();
	}
}
