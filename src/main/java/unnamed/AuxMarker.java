package unnamed;

import java.util.Date;

/** A marker that belongs to a track: it is hidden while the track's group is. */
public class AuxMarker extends MapOverlayItem {
	public boolean parentVisible = true;

	public AuxMarker(Track track, int x, int y, double latitude, double longitude, float precision, Date date, int zoomLevel, String title, String description) {
		super(track, x, y, latitude, longitude, precision, date, zoomLevel, title, description);
	}

	@Override
	public boolean isVisible() {
		return parentVisible && super.isVisible();
	}
}
