package unnamed;

import java.util.List;

/** A map feature (waypoint, shape) with a description and attached media items. */
public interface Feature2 {

	/** Longitude, then latitude. */
	double[] getCenter();

	String getDescription();

	void setDescription(String description);

	void setVisible(boolean visible);

	List<MediaItem> getItems();

	void addItem(MediaItem item);

	/** True when the feature is stored; unsaved features answer false. */
	default boolean isPersisted() {
		return false;
	}

	/** The feature's media, the list getItems gives. */
	default List<MediaItem> getMediaItems() {
		return getItems();
	}

	default void addMedia(MediaItem item) {
		addItem(item);
	}
}
