package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Something shown on the map that the user can hide and pick: a track, a shape, a group of them.
 * It has a center, may be stored, and may carry media items.
 */
public abstract class MapItem implements Feature2 {
	// Hidden items are not drawn. Some items keep the flag in visible, the groups in isVisible.
	public boolean visible = true;
	public boolean isVisible = true;

	public MapItem() {
	}

	/** Longitude, then latitude. */
	public abstract double[] getCenter();

	public boolean isVisible() {
		return visible && isVisible;
	}

	/** Whether the item is shown (not hidden by the user). */
	public boolean isActive() {
		return isVisible();
	}

	/** Items without a description give an empty one and ignore a new one. */
	public String getDescription() {
		return "";
	}

	public void setDescription(String description) {
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** True when the item is stored. */
	public boolean isPersisted() {
		return false;
	}

	/** Writes the item to its store; answers whether a write was started. Items with no store do nothing. */
	public boolean save() {
		return false;
	}

	/** The media items attached to the item. */
	public List<MediaItem> getMediaItems() {
		return getExcludedItems();
	}

	public List getExcludedItems() {
		return Collections.emptyList();
	}

	public void addMediaItem(MediaItem item) {
		addExcludedItem(item);
	}

	/** Items that keep no media ignore it. */
	public void addExcludedItem(MediaItem item) {
	}

	public List<MediaItem> getItems() {
		return getMediaItems();
	}

	public void addItem(MediaItem item) {
		addMediaItem(item);
	}
}
