/*
 * Static facade over the shared TrackDBAdapter for reading and writing track and point items. Most
 * methods forward one call synchronously. The InBackground and Async variants hand the same work
 * to the application's mainExecutor and return at once. loadTrackWithStats builds a one-segment
 * track from stored points. loadTracksAndNotify loads a track's items, retypes them and signals a
 * Handler.
 */
package unnamed;

import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.daos.TrackDBAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class TrackRepository {
	public static void saveTrack(MapOverlayItem item) {
		TrackDBAdapter.sharedInstance().updatePoiRow(item);
	}

	public static void saveTrackInBackground(final MapOverlayItem poi) {
		Aplicacion.instance.mainExecutor.execute(
				() -> saveTrackNow(poi)
		);
	}

	public static void deleteTrackInBackground(final MapOverlayItem poi) {
		// Uses submit and drops the returned Future, so an exception thrown by the task stays in
		// that Future and is not seen here.
		Aplicacion.instance.mainExecutor.submit(
				() -> deleteTrackNow(poi)
		);
	}

	public static void updateTracks(List<MapOverlayItem> pois) {
		TrackDBAdapter.sharedInstance().updatePoisQuietly(pois);
	}

	public static void updateTrackFields(long trackId, String trackname, String trackDesc) {
		TrackDBAdapter.sharedInstance().updateExtData(trackId, trackname, trackDesc);
	}

	/**
	 * Returns whatever repairExtPaths reports for the name; the number comes from that adapter
	 * call.
	 */
	public static int countTracksWithName(String name) {
		return TrackDBAdapter.sharedInstance().repairExtPaths(name);
	}

	public static void removeTracks(List<MapOverlayItem> pois) {
		TrackDBAdapter.sharedInstance().deletePoisQuietly(pois);
	}

	public static void updateTrackLinks(List<MapOverlayItem> tracks, List<Long> linkList) {
		TrackDBAdapter.sharedInstance().linkPoisToTracks(tracks, linkList);
	}

	public static void loadTracksAsync(Track track, final Handler handler, MapOverlayItem.ItemType currentTaskType) {
		// The handler is held weakly, so a queued load does not keep it alive; if it is gone by
		// completion, no message is sent.
		final WeakReference<Handler> ref = new WeakReference<>(handler);
		Aplicacion.instance.mainExecutor.submit(() -> {
			loadTracksAndNotify(track, currentTaskType, ref);
		});
	}

	public static void setTrackStatusInBackground(final MapOverlayItem poi, final int status) {
		Aplicacion.instance.mainExecutor.execute(
				() -> setTrackStatusNow(poi, status)
		);
	}

	public static void removeTrackInBackground(final MapOverlayItem poi) {
		Aplicacion.instance.mainExecutor.execute(
				() -> removeTrack(poi)
		);
	}

	public static void removeTrack(MapOverlayItem poi) {
		TrackDBAdapter.sharedInstance().deletePoi(poi.trackId);
	}

	public static void removeTracksOfFolder(int folderId) {
		TrackDBAdapter.sharedInstance().resetPoiType(folderId);
	}

	public static void removeTrackIds(List<MapOverlayItem> tracks) {
		TrackDBAdapter.sharedInstance().unlinkPois(tracks);
	}

	public static void removeTrackById(long trackId) {
		TrackDBAdapter.sharedInstance().deletePoi(trackId);
	}

	/**
	 * Passes the list to insertPoisQuietly.
	 */
	public static void removeTrackList(List<MapOverlayItem> list) {
		TrackDBAdapter.sharedInstance().insertPoisQuietly(list);
	}

	public static void saveTrackNow(MapOverlayItem poi) {
		TrackDBAdapter.sharedInstance().updatePoiRow(poi);
	}

	/**
	 * Calls updatePoi on the item, whereas saveTrackNow uses updatePoiRow.
	 */
	public static void deleteTrackNow(MapOverlayItem poi) {
		TrackDBAdapter.sharedInstance().updatePoi(poi);
	}

	public static void fillTrackListByIds(Track track, long[] ids, boolean orderById) {
		TrackDBAdapter.sharedInstance().addPoisToTrack(track, ids, orderById);
	}

	public static Track loadTrackWithStats(long[] ids) {
		Track pathlist = new Track();
		TrackDBAdapter.sharedInstance().addPoisToTrack(pathlist, ids, false);
		// With no markers, the empty track is returned unsaved.
		if (!pathlist.getMarkers().isEmpty()) {
			List<TrackPoint> pathpoints = new ArrayList<>();
			pathlist.addNewSegment();
			TrackPoint prev = null;
			for (MapOverlayItem marker : pathlist.getMarkers()) {
				// Time is set to 0 for every point, so only positions and distances carry data in
				// the built segment.
				TrackPoint path = new TrackPoint(marker.latitude, marker.longitude, marker.altitude, 0L);
				pathpoints.add(path);
				if (prev != null) {
					// Each point's distance field holds the distance to the following point, so
					// the last point keeps its default.
					prev.distance = GeoUtils.distance(prev.lon, prev.lat, path.lon, path.lat);
				}
				prev = path;
			}
			pathlist.getCurrentSegment().setPoints(pathpoints);
			pathlist.save();
		}
		return pathlist;
	}

	public static void setTrackStatus(MapOverlayItem item, int status) {
		TrackDBAdapter.sharedInstance().insertPoi(item, status);
	}

	public static MapOverlayItem findTrack(long trackId, boolean attachPath) {
		return TrackDBAdapter.sharedInstance().getPoi(trackId, attachPath);
	}

	public static ArrayList findTracks(List ids, boolean attachPath) {
		return TrackDBAdapter.sharedInstance().getPoisByIds(ids, attachPath);
	}

	public static List findTracksInArea(double maxLat, double latSpan, double lonSpan, double maxLon, int maxResults) {
		return TrackDBAdapter.sharedInstance().getPoisInArea(maxLat, latSpan, lonSpan, maxLon, maxResults);
	}

	public static List findTracksByCategory(int categoryId, boolean atachPath) {
		return TrackDBAdapter.sharedInstance().getPois(categoryId, atachPath);
	}

	public static void loadTracksAndNotify(Track track, MapOverlayItem.ItemType type, WeakReference<Handler> ref) {
		ArrayList<MapOverlayItem> list = TrackDBAdapter.sharedInstance().getPoisOfTrack(track, false);
		for (MapOverlayItem item1 : list) {
			// Every loaded item is given the caller's type before the list replaces the track's
			// markers.
			item1.type = type;
		}
		track.setMarkers(list);
		Handler handler = ref.get();
		if (handler != null) {
			// Sends only a what-code with no payload, after the track's markers have been set.
			handler.sendEmptyMessage(268431365);
		}
	}

	public static void setTrackStatusNow(MapOverlayItem item, int status) {
		setTrackStatus(item, status);
	}
}
