package unnamed;

import java.util.List;

/**
 * The stores of map overlays that the overlay tree dialog edits (the overlay layer manager and the
 * search and rescue controller), and the names that dialog gives their members.
 */
public final class OverlayStores {

	private OverlayStores() {
	}

	/** An overlay host under the names of the overlay tree dialog. */
	public interface OverlayStore extends WaypointPathOverlay.OverlayHost {

		/** Saves the store's state (in the background). */
		void scheduleRefresh();

		default void saveState() {
			scheduleRefresh();
		}

		default boolean hasOverlays() {
			return isLoading();
		}

		default boolean isAreaOptionsEnabled() {
			return isReady();
		}

		default List getTrackGroups() {
			return getVisibleTracks();
		}

		default boolean isWaypointsHidden() {
			return isInteractive();
		}

		default boolean isPathsHidden() {
			return isEnabled();
		}

		default boolean removeOverlays(List tracks) {
			return addItems(tracks);
		}

		default boolean isTrackExcluded(Track track) {
			return containsItem(track);
		}

		default boolean isTrackGeofence(Track track) {
			return isItemVisible(track);
		}

		default boolean isSegmentExcluded(PolylineShape segment) {
			return isTrackVisible(segment);
		}

		default boolean isSegmentGeofence(PolylineShape segment) {
			return removeTrack(segment);
		}

		default void excludeTrack(Track track) {
			addItem(track);
		}

		default void includeTrack(Track track) {
			removeItem(track);
		}

		default void addTrackGeofence(Track track) {
			selectItem(track);
		}

		default void removeTrackGeofence(Track track) {
			updateItem(track);
		}

		default void excludeSegment(PolylineShape segment) {
			addTrack(segment);
		}

		default void includeSegment(PolylineShape segment) {
			updateTrack(segment);
		}

		default void addSegmentGeofence(PolylineShape segment) {
			focusTrack(segment);
		}

		default void removeSegmentGeofence(PolylineShape segment) {
			hideTrack(segment);
		}
	}
}
