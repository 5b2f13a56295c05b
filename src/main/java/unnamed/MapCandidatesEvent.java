package unnamed;

import java.util.ArrayList;

/**
 * Several maps cover the point the map moved to: the user picks one. zoom is the level wanted and
 * imageZoom the reference image zoom of the view.
 */
public class MapCandidatesEvent extends BaseEvent {

	/** Listener of MapCandidatesEvent. */
	public interface Handler {
		void onMapCandidates(MapCandidatesEvent event);
	}

	public static final Type TOPIC = new Type();

	public final ArrayList<MapSource> maps;
	public final int zoom;
	public final float imageZoom;

	public MapCandidatesEvent(ArrayList<MapSource> maps, int zoom, float imageZoom) {
		this.maps = maps;
		this.zoom = zoom;
		this.imageZoom = imageZoom;
	}

	@Override
	public Type getType() {
		return TOPIC;
	}

	@Override
	public void accept(Object handler) {
		((Handler) handler).onMapCandidates(this);
	}
}
