/*
 * Edits one stored track on a map: it loads the track by id on a worker thread, shows it in an
 * edit overlay, and uses a second overlay for freehand paths and selection areas. Gestures select,
 * drag or insert points and waypoints, depending on the current EditMode. Every change pushes an
 * Undoable onto undoStack, and undo pops and reverts them one at a time. Simplify, area delete and
 * save run on aplicacion.mainExecutor and come back through runOnUiThread before they touch the
 * overlays. Saving writes the track through TrackDbHelper and returns its id as the activity
 * result.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import unnamed.ChoiceDialog2;
import unnamed.ControllableThread;
import unnamed.CollectionUtils;
import unnamed.CoordinatesDialog;
import unnamed.CustomDialog;
import unnamed.DebugLog;
import unnamed.DrawableUtils;
import unnamed.FormatSpinnerAdapter;
import unnamed.Geodesy;
import unnamed.HttpMapSource;
import unnamed.IconEntry;
import androidx.core.graphics.Insets;
import unnamed.ItemVertex;
import unnamed.KeyboardUtils;
import unnamed.LinkMovement;
import unnamed.MapContext;
import unnamed.MapOverlayItem;
import unnamed.MapSource;
import unnamed.MessageDialog;
import unnamed.AlertDialogBuilder;
import unnamed.PolylineShape;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackEditOverlay;
import unnamed.TrackOverlay;
import unnamed.TrackPoint;
import unnamed.TrackProcessor;
import androidx.core.view.WindowInsetsCompat;
import unnamed.WptTypeDialog;

public class ActivityRouteEditor extends ActivityAbstractMap implements CoordinatesDialog.CoordinatesListener, MapController.GestureListener, WptTypeDialog.OnTypeSelectedListener {

	/**
	 * Track being edited; null until the loader delivers it, so gesture handlers and refreshMap
	 * check it before use.
	 */
	public Track track;
	/**
	 * Worker that loads the track; it is cancelled from the progress dialog or onDestroy, and
	 * cleared once it finishes.
	 */
	public ControllableThread trackLoader;
	/**
	 * Set by fitToTrack so refreshMap zooms to the track only the first time the map is ready.
	 */
	public boolean fitting;
	/**
	 * True between a press that grabs a point or waypoint in onPanMove and the next
	 * onTouchRelease; while set, onFling drags the item instead of scrolling or drawing.
	 */
	public boolean moving;
	public ImageView typeIcon;
	/**
	 * Marks unsaved changes; the save menu item only asks for a name and stores the track when
	 * this is true.
	 */
	public boolean modified;
	/**
	 * Overlay that draws the track and keeps the selected point or waypoint.
	 */
	public final TrackEditOverlay editLayer = new TrackEditOverlay();
	/**
	 * Overlay for the path the finger traces: a filled selection area in FREE mode, or a line to
	 * merge into the track in DRAW mode.
	 */
	public final TrackOverlay drawLayer = new TrackOverlay();
	public EditMode mode = EditMode.POINT;
	/**
	 * Icon type given to waypoints added at the map centre; changed by onTypeSelected.
	 */
	public int iconType = 1;
	/**
	 * Undo history, last action on top; undo() pops one entry per call and refreshTrack then
	 * redraws.
	 */
	public final Stack undoStack = new Stack();

	public interface Undoable {
		void undo();
	}

	/**
	 * Groups several reversible steps recorded by one user action, so that a single undo reverts
	 * all of them.
	 */
	public static class CompositeAction implements Undoable {
		public final Stack pending;
		public final Stack applied;

		/**
		 * pending holds steps in the order they were recorded; applied receives each step after it
		 * has been undone.
		 */
		public CompositeAction() {
			this.pending = new Stack();
			this.applied = new Stack();
		}

		@Override
		public void undo() {
			// Pops in reverse recording order, so later steps are undone first. Example:
			// removeInsideArea records PointInserts and then a SegmentInsert for an emptied
			// segment, so the empty segment comes back before its points are re-inserted into it.
			while (!pending.isEmpty()) {
				Undoable action = (Undoable) pending.pop();
				action.undo();
				applied.add(action);
			}
		}

		public void add(Undoable action) {
			pending.push(action);
		}
	}

	public enum EditMode {
		POINT, FREE, DRAW;

		EditMode() {
		}

		/**
		 * Order matches the mode spinner positions used by onModeSelected: 0 POINT, 1 FREE, 2
		 * DRAW.
		 */
		public static EditMode[] all() {
			return new EditMode[] {POINT, FREE, DRAW};
		}
	}

	/**
	 * Reverts splitSegment, which leaves the head in the original segment and appends the tail as
	 * the track's last segment.
	 */
	public static class SplitUndo implements Undoable {

		public final Track track;
		public final List before;
		public final List after;
		private final PolylineShape segment;

		/**
		 * Both point lists are copied at construction, so they hold the state right after the
		 * split and do not follow later edits to the segments.
		 */
		public SplitUndo(Track track, PolylineShape part1, PolylineShape part2) {
			this.track = track;
			this.segment = part1;
			this.before = part1.copyPoints();
			this.after = part2.copyPoints();
		}

		@Override
		public void undo() {
			// Removes the last segment, where addSegment put the new part. Both parts' points are
			// then written, in order and with the shared split point once, into the split segment.
			track.removeLastSegment();
			ArrayList all = new ArrayList(before);
			// Skips index 0 of the tail because it is the split point, which is already the last
			// point of the head. Example: head [p0,p1,p2] plus tail [p2,p3,p4] gives
			// [p0,p1,p2,p3,p4].
			all.addAll(after.subList(1, after.size()));
			segment.setPoints(all);
		}

	}

	/**
	 * Puts a removed point back at the position recorded in ref.
	 */
	public static class PointInsert implements Undoable {

		public final PointRef ref;
		public final Track track;

		public PointInsert(Track track, PointRef ref) {
			this.ref = ref;
			this.track = track;
		}

		@Override
		public void undo() {
			PolylineShape s;
			// If the segment index is past the end, the segment was removed and not restored, so a
			// new segment is appended to hold the point.
			if (track.getSegments().size() > ref.segmentIndex) {
				s = track.getSegments().get(ref.segmentIndex);
			} else {
				s = track.addNewSegment();
			}
			List segment = s.getPoints();
			// An index at or past the end appends. This matters when several points from one
			// segment are undone in reverse order. Example: a,b,c with b and c removed both record
			// index 1; undoing c into [a] appends, then b goes in at 1, giving a,b,c.
			if (segment.size() <= ref.pointIndex) {
				segment.add(ref.point);
			} else {
				segment.add(ref.pointIndex, ref.point);
			}
		}
	}

	/**
	 * Position of a single point: segment index, index within that segment, and the point itself.
	 */
	public static class PointRef {
		public int segmentIndex;
		public int pointIndex;
		public TrackPoint point;
	}

	/**
	 * Reverts an insertion made by editLayer.insertPointAt by removing the point at the recorded
	 * index; this assumes no later edit has shifted that index.
	 */
	public static class PointRemove implements Undoable {

		public final PointRef ref;
		public final Track track;

		public PointRemove(Track track, PointRef ref) {
			this.ref = ref;
			this.track = track;
		}

		@Override
		public void undo() {
			PolylineShape s = track.getSegments().get(ref.segmentIndex);
			s.getPoints().remove(ref.pointIndex);
		}

	}

	/**
	 * Reverts the removal of an emptied segment by putting a new empty PolylineShape back at its
	 * old index; the PointInserts recorded before it then refill that segment.
	 */
	public static class SegmentInsert implements Undoable {
		public final Track track;
		public final int segIndex;

		public SegmentInsert(Track track, int segIndex) {
			this.track = track;
			this.segIndex = segIndex;
		}

		@Override
		public void undo() {
			// An index equal to the current size is allowed and appends; larger indexes are
			// ignored.
			if (segIndex <= track.getSegments().size()) {
				PolylineShape s = new PolylineShape(track);
				// Builds a new list and hands it to setSegments instead of inserting into the list
				// getSegments returns.
				ArrayList a = new ArrayList(track.getSegments());
				a.add(segIndex, s);
				track.setSegments(a);
			}
		}

	}

	/**
	 * Reverts a coordinate change to one track point, whether from the coordinates dialog or from
	 * a drag.
	 */
	public static class PointEdit implements Undoable {
		public final TrackPoint point;
		public final double origLat;
		public final double origLon;
		public final float origAlt;
		public double savedLat;
		public double savedLon;

		public PointEdit(TrackPoint point, double origLat, double origLon) {
			this.point = point;
			this.origLat = origLat;
			this.origLon = origLon;
			// Altitude is read from the point itself, so the constructor must run before the point
			// is changed.
			this.origAlt = point.altitude;
			savedLat = point.lat;
			savedLon = point.lon;
		}

		@Override
		public void undo() {
			point.lat = origLat;
			point.lon = origLon;
			point.altitude = origAlt;
		}

		/**
		 * Called by onTouchRelease when a drag ends, recording where the point ended up.
		 */
		public void snapshot() {
			savedLat = point.lat;
			savedLon = point.lon;
		}
	}

	/**
	 * Closes a segment into a polygon; unlike the other actions, it is applied by calling redo
	 * before it goes on the undo stack.
	 */
	public static class ClosePath implements Undoable {

		public final PolylineShape folder;

		public ClosePath(PolylineShape folder) {
			this.folder = folder;
		}

		@Override
		public void undo() {
			List segPoints = folder.getPoints();
			if (!segPoints.isEmpty()) {
				// Removes the point that redo appended, which is the clone of the first point.
				segPoints.remove(segPoints.size() - 1);
			}
			folder.closed = false;
			folder.clickable = false;
		}

		public void redo() {
			TrackPoint first = folder.getFirst();
			// A clone is appended rather than the first point itself, so the closing vertex is a
			// separate object that can move on its own.
			TrackPoint last = first.clone();
			folder.addPoint(last, true);
			folder.closed = true;
			folder.clickable = true;
		}
	}

	/**
	 * Reverts a waypoint drag to the coordinates it had when the press began in onPanMove.
	 */
	public static class WptMove implements Undoable {
		public double savedLat;
		public double savedLon;
		public final MapOverlayItem wpt;
		public final double origLat;
		public final double origLon;

		public WptMove(MapOverlayItem wpt, double origLat, double origLon) {
			this.wpt = wpt;
			this.origLat = origLat;
			this.origLon = origLon;
		}

		@Override
		public void undo() {
			wpt.lat = origLat;
			wpt.lon = origLon;
		}

		public void snapshot() {
			savedLat = wpt.lat;
			savedLon = wpt.lon;
		}
	}

	/**
	 * Reverts a waypoint edit returned by ActivityWptCreation by removing the new item and adding
	 * the old one back.
	 */
	public static class WptReplace implements Undoable {

		public final MapOverlayItem oldWpt;
		public final MapOverlayItem newWpt;
		public final Track track;

		public WptReplace(Track track, MapOverlayItem oldWpt, MapOverlayItem newWpt) {
			this.oldWpt = oldWpt;
			this.newWpt = newWpt;
			this.track = track;
		}

		@Override
		public void undo() {
			track.removeMarker(newWpt);
			track.addMarker(oldWpt, true, true);
		}
	}

	/**
	 * Reverts insertDrawnPath. A negative segIndex means the path became a new segment, which is
	 * then the track's last segment; otherwise the drawn points are taken out of the segment they
	 * were spliced into.
	 */
	public static class SegmentJoin implements Undoable {
		public final Track track;
		public final int segIndex;
		public final int pointIndex;
		public final int otherPointIndex;
		public final List movedPoints;
		public final List tailPoints;

		public SegmentJoin(Track track, int segIndex, int pointIndex, int otherPointIndex,
									List movedPoints, ArrayList tailPoints) {
			this.track = track;
			this.segIndex = segIndex;
			this.pointIndex = pointIndex;
			this.otherPointIndex = otherPointIndex;
			this.movedPoints = movedPoints;
			this.tailPoints = tailPoints;
		}

		@Override
		public void undo() {
			if (segIndex < 0) {
				track.removeLastSegment();
				return;
			}
			if (track.getSegments().size() > segIndex) {
				PolylineShape s = track.getSegments().get(segIndex);
				List points = s.getPoints();
				if (points.size() > pointIndex) {
					// Keeps everything up to and including the first anchor point. Example:
					// original s0..s5 with anchors 1 and 4 and three drawn points gives
					// s0,s1,d,d,d,s4,s5; undo keeps s0,s1, adds the tail s2,s3, and resumes at
					// index 1+1+3=5, which is s4, giving s0..s5 again.
					ArrayList moved = new ArrayList(points.subList(0, pointIndex + 1));
					// Put back the points that the drawn path replaced
					if (tailPoints != null) {
						moved.addAll(tailPoints);
					}
					// Keep the original points that follow the inserted ones
					// A path that starts and ends on the same point repeats that point after the
					// inserted ones, so the repeat is skipped
					if (otherPointIndex >= pointIndex) {
						int afterRemoved = pointIndex + 1 + movedPoints.size() + (otherPointIndex == pointIndex ? 1 : 0);
						if (afterRemoved < points.size()) {
							moved.addAll(points.subList(afterRemoved, points.size()));
						}
					}
					points.clear();
					points.addAll(moved);
				}
			}

		}

	}

	public static class WptAdd implements Undoable {

		public final MapOverlayItem wpt;
		public final Track track;

		public WptAdd(Track track, MapOverlayItem wpt) {
			this.wpt = wpt;
			this.track = track;
		}

		@Override
		public void undo() {
			track.removeMarker(wpt);
		}

	}

	public static class TrackReplace implements Undoable {

		/**
		 * The old segment list is kept as given, so undo brings back the same segment objects.
		 */
		public final List oldSegments;
		public final List newSegments;
		public final Track track;

		public TrackReplace(Track track, List oldSegments, List newSegments) {
			this.oldSegments = oldSegments;
			this.newSegments = newSegments;
			this.track = track;
		}

		@Override
		public void undo() {
			track.setSegments(oldSegments);
		}

	}

	/**
	 * Adds back a waypoint removed by an area delete or a single delete.
	 */
	public static class WptRestore implements Undoable {
		public final Track track;
		public final MapOverlayItem wpt;

		public WptRestore(Track track, MapOverlayItem wpt) {
			this.track = track;
			this.wpt = wpt;
		}

		@Override
		public void undo() {
			track.addMarker(wpt, true, true);
		}
	}

	/**
	 * Opens the picker whose choice reaches onTypeSelected and sets iconType.
	 */
	private void showWptsDialog(View v) {
		WptTypeDialog.show(getSupportFragmentManager(), "wps", true);
	}

	private void onDeleteClick(View v) {
		deleteSelection();
	}

	private void onSplitClick(View v) {
		splitAtPoint();
	}

	// === Scale ===

	private int roundScale(double m) {
		// Rounds to one significant digit. Example: 347 gives exponent 2, step 100, leading digit
		// 3, base 300; the remainder 47 is under 50, so the result is 300, while 380 would give
		// 400.
		int absLog = (int) Math.log10(m);
		int second = (int) Math.pow(10, absLog);
		int first = (int) (m / second);
		int realValue = first * second;
		return ((m - realValue) < (second / 2.0)) ? realValue : realValue + second;
	}

	/**
	 * Sizes the scale bar and its label for the current layer, zoom and map centre, and shows the
	 * map source attribution.
	 */
	private void updateScaleBar() {
		ItemVertex mc = mapController.getCurrentLayer();
		float impres = mapController.getScaleFactor();
		if (mc != null) {
			Location loc = mapController.getCenter();
			// Ground distance covered by 100 * velocity pixels at the map centre, before
			// conversion by stepScale.
			double rMetros = mc.getMetersPerPixel(loc.getLatitude(), loc.getLongitude()) * aplicacion.config.velocity * 100.0;
			double stepScale = aplicacion.config.stepScale;
			double scale = rMetros * stepScale / impres;
			String unit = aplicacion.config.contentDescription;
			boolean decimals = false;
			// Values below one get a smaller unit: for stepScale 0.001 the value is multiplied by
			// 1000 and shown in metres; for any stepScale other than 0.001 or 0.000621371192 it is
			// multiplied by 1000 and shown with three decimals; for 0.000621371192 it is converted
			// and shown in feet.
			if (scale < 1) {
				if (stepScale == 0.001) {
					scale *= 1000;
					unit = " m";
				} else if (stepScale != 0.000621371192) {
					scale *= 1000;
					decimals = true;
				} else {
					scale = scale * 3.2808399 / stepScale;
					unit = " ft";
				}
			}
			int realScale = roundScale(scale);
			ImageView cb = (ImageView) findViewById(R.id.scaleView);
			// Stretches the bar so it matches the rounded value. Example: scale 347 rounds to 300,
			// so the width is 300*100*velocity/347, about 86.5 * velocity pixels.
			cb.getLayoutParams().width = (int) ((realScale * 100) * aplicacion.config.velocity / scale);
			TextView tv = (TextView) findViewById(R.id.TextViewScale);
			TextView tvURL = (TextView) findViewById(R.id.map_website);
			if (decimals) {
				tv.setText(String.format(Aplicacion.systemLocale, "%.3f%s", realScale / 1000.0, unit));
			} else {
				tv.setText(String.format(Aplicacion.systemLocale, "%d%s", realScale, unit));
			}
			MapSource c = mapController.getMapSource();
			if (c != null) {
				tvURL.setText(Html.fromHtml(c.getAttribution(), 0));
				tvURL.setMovementMethod(LinkMovement.getInstance());
			} else {
				tvURL.setText("");
			}
		}
	}

	private void showHelp() {
		String msg = getString(R.string.editor_info0)
				+ getString(R.string.editor_info3);
		MessageDialog.newInstance(getString(R.string.qa_orux_help), msg, false).show(getSupportFragmentManager(), "info", true);
	}

	/**
	 * An empty or blank name falls back to the track's current base name before saving.
	 */
	public final void onNameEntered(EditText nameEdit, DialogInterface di, int which) {
		String newName = nameEdit.getText().toString().trim();
		if (newName.isEmpty()) {
			newName = track.getBaseName();
		}
		saveTrackName(newName);
	}

	/**
	 * Runs on the UI thread after removeInsideArea and installs the new segment and marker lists
	 * only for the kinds that were deleted.
	 */
	public final void applyEdits(boolean segmentsChanged, ArrayList allSegments,
									boolean markersChanged, ArrayList allMarkers,
									CompositeAction compositeAction) {
		dismissProgressDialog();
		if (segmentsChanged) {
			track.setSegments(allSegments);
		}
		if (markersChanged) {
			track.setMarkers(allMarkers);
		}
		// The composite action is pushed even when it holds no steps; undoing it then changes
		// nothing.
		undoStack.add(compositeAction);
		drawLayer.clear();
		editLayer.setTrack(track);
		mapController.redraw();
	}

	/**
	 * Runs on the executor thread. It removes every track point and waypoint inside drawnArea and
	 * records a step for each so one undo can restore them.
	 */
	public final void removeInsideArea(boolean delPoints, Track drawnArea, boolean delWpts) {
		CompositeAction undoAction = new CompositeAction();
		// Only the lists are copied; the segments are the same objects, so points are removed from
		// the live segments while the segment list is replaced later in applyEdits.
		ArrayList allSegments = new ArrayList(track.getSegments());
		ArrayList allMarkers = new ArrayList(track.getMarkers());
		if (delPoints) {
			int segId = 0;
			for (Iterator segIter = allSegments.iterator(); segIter.hasNext(); ++segId) {
				PolylineShape segment = (PolylineShape) segIter.next();
				int pointId = 0;
				// The segment stays locked while it is iterated, and unlock follows the loop.
				Iterator pointIter = segment.lockedIterator();
				while (pointIter.hasNext()) {
					TrackPoint point = (TrackPoint) pointIter.next();
					if (drawnArea.contains(point.lat, point.lon)) {
						modified = true;
						PointRef ref = new PointRef();
						ref.segmentIndex = segId;
						ref.pointIndex = pointId;
						ref.point = point;
						undoAction.add(new PointInsert(track, ref));
						pointIter.remove();
						// pointId is stepped back so the next point is recorded at the index it
						// has after this removal, which is the index PointInsert needs when the
						// steps are undone in reverse.
						pointId--;
					}
					pointId++;
				}
				segment.unlock();
				// A segment with no first point left is dropped, and segId is stepped back so
				// later segments record their post-removal indexes.
				if (segment.getFirst() == null) {
					modified = true;
					segIter.remove();
					undoAction.add(new SegmentInsert(track, segId));
					segId--;
				}
			}
		}
		if (delWpts) {
			Iterator wptIter = allMarkers.iterator();
			while (wptIter.hasNext()) {
				MapOverlayItem oItem = (MapOverlayItem) wptIter.next();
				if (drawnArea.contains(oItem.lat, oItem.lon)) {
					modified = true;
					undoAction.add(new WptRestore(track, oItem));
					wptIter.remove();
				}
			}
		}
		// Hands the results to the UI thread, which installs them and closes the progress dialog.
		runOnUiThread(() -> applyEdits(delPoints, allSegments, delWpts, allMarkers, undoAction));
	}

	public final void onDeletePointsOnly(DialogInterface dialog, int which) {
		deleteSelected(true, false);
	}

	@Override
	public void refreshMap() {
		// The first fit waits until the track has loaded, the map has a width and the controller
		// is ready; after that, fitting blocks repeat fits.
		if (!fitting && mapWidth > 0 && track != null && mapController.isReady()) {
			fitToTrack();
		}
	}

	public final void onDeleteWaypointsOnly(DialogInterface dialog, int which) {
		deleteSelected(false, true);
	}

	public final void onDeleteAllSelected(DialogInterface dialog, int which) {
		deleteSelected(true, true);
	}

	@Override
	public void onCoordinatesChanged(double[] coords, CoordinatesDialog dialog) {
		// Ignores the input unless latitude is a number in [-90, 90] and longitude a number in
		// [-180, 180].
		if (Double.isNaN(coords[0]) || Double.isNaN(coords[1])
				|| coords[1] < -180 || coords[1] > 180
				|| coords[0] < -90 || coords[0] > 90) {
			return;
		}
		TrackEditOverlay.SelectedPoint linePoint = editLayer.getSelectedPoint();
		// The selected index may be stale after other edits, so it is checked against the current
		// segments before use.
		if (linePoint == null || linePoint.segmentIndex >= track.getSegments().size()
				|| linePoint.pointIndex >= track.getSegments().get(linePoint.segmentIndex).size()) {
			return;
		}
		TrackPoint pe = track.getSegments().get(linePoint.segmentIndex).getPoint(linePoint.pointIndex);
		// The undo step is created from the point before any field changes, because PointEdit
		// reads the altitude from the point itself.
		PointEdit undoAction = new PointEdit(pe, pe.lat, pe.lon);
		undoStack.add(undoAction);
		pe.lat = coords[0];
		pe.lon = coords[1];
		pe.altitude = (float) coords[2];
		editLayer.clearSelectedPoint();
		editLayer.clearSelectedWpt();
		editLayer.update(mapController.getMapSource(), mapController.getZoom());
		modified = true;
		mapController.redraw();
	}

	public final void onModeSelected(int position) {
		setMode(position == 0 ? // Point
				EditMode.POINT : position == 1 ? // Free
				EditMode.FREE : EditMode.DRAW);
	}

	public final void onClearClick(View v) {
		clearTrack();
	}

	public final void onAddClick(View v) {
		editPoint();
	}

	public final void onWptClick(View v) {
		addCurrentLocationWpt();
	}

	public final void onUndoClick(View v) {
		undo();
	}

	public final void onToolsClick(View v) {
		showToolsMenu();
	}

	/**
	 * Runs on the UI thread after simplification; it does nothing if the activity is already gone.
	 */
	public final void finishSimplify(Track t) {
		if (destroyed || isFinishing()) {
			return;
		}
		dismissProgressDialog();
		// Keeps the old segment list for undo before the simplified segments replace it.
		TrackReplace action = new TrackReplace(track, track.getSegments(), t.getSegments());
		undoStack.add(action);
		track.setSegments(t.getSegments());
		aplicacion.showMessage(R.string.done, 0, 1);
		refreshTrack();
	}

	/**
	 * Runs on the executor thread and passes the simplified copy back to the UI thread.
	 */
	public final void simplifyTrack(Track t, double msgErrorD) {
		Track nt = TrackProcessor.simplify(t, msgErrorD);
		runOnUiThread(() -> finishSimplify(nt));
	}

	public final void onSimplifyConfirm(EditText editText, DialogInterface dlg, int which) {
		KeyboardUtils.hideKeyboard(editText, ActivityRouteEditor.this);
		double tol;
		try {
			// The tolerance must parse as a number greater than zero. Example: "0" or text that is
			// not a number shows wrong_value and simplification does not start.
			tol = Double.parseDouble(editText.getText().toString());
			if (tol <= 0) {
				throw new RuntimeException("");
			}
		} catch (Exception e) {
			aplicacion.showMessage(R.string.wrong_value, 0, 3);
			return;
		}
		// Captures the current track for the background task.
		Track finalTrack = track;
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		aplicacion.mainExecutor.execute(() -> simplifyTrack(finalTrack, tol));
	}

	public final void onSimplifyCancel(EditText editText, DialogInterface dlg, int which) {
		KeyboardUtils.hideKeyboard(editText, ActivityRouteEditor.this);
	}

	public final void onForceSimplify(DialogInterface dialog, int which) {
		joinSegments(true);
	}

	/**
	 * Cancelling the load dialog closes the whole editor, because there is no track to edit
	 * without it.
	 */
	public final void onProgressCancel(DialogInterface di) {
		if (trackLoader != null) {
			trackLoader.cancel();
		}
		finish();
		trackLoader = null;
	}

	/**
	 * Used when a tap hits both kinds: keeps the waypoint selected and drops the point selection.
	 */
	public final void selectWaypoints(DialogInterface dialog, int which) {
		editLayer.clearSelectedPoint();
		mapController.redraw();
	}

	/**
	 * Keeps the point selected and drops the waypoint selection.
	 */
	public final void selectPoints(DialogInterface dialog, int which) {
		editLayer.clearSelectedWpt();
		mapController.redraw();
	}

	public final void returnResult() {
		dismissProgressDialog();
		Intent i = new Intent();
		i.putExtra("tk_id", track.trackId);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Runs on the executor thread. The simplified points are cleared before insertTrack so they
	 * are not stored out of date; the UI thread then returns the id.
	 */
	public final void saveTrack(String newName) {
		track.setBaseName(newName);
		track.recalculate();
		track.setSimplifiedPoints(null);
		TrackDbHelper.insertTrack(track);
		runOnUiThread(() -> returnResult());
	}

	/**
	 * startSegPointIndex is the segment size captured when the dialog was opened. Example: with 5
	 * points and a split at 2, the new segment gets points 2..4 and the original keeps 0..2, so
	 * both share point 2.
	 */
	public final void splitSegment(PolylineShape segment, TrackEditOverlay.SelectedPoint splitPos, int startSegPointIndex, DialogInterface dialog, int which) {
		PolylineShape newSeg = track.addNewSegment();
		List segmentPoints = segment.copyPoints();
		// The tail is cut from a copy taken before the original segment is shortened on the next
		// line.
		newSeg.setPoints(new ArrayList(segmentPoints.subList(splitPos.pointIndex, startSegPointIndex)));
		segment.setPoints(new ArrayList(segmentPoints.subList(0, splitPos.pointIndex + 1)));
		SplitUndo action = new SplitUndo(track, segment, newSeg);
		undoStack.add(action);
		aplicacion.showMessage(R.string.done, 0, 1);
		refreshTrack();
	}

	@Override
	public boolean onFling(boolean startingScroll, float x, float y, float vX, float vY) {
		// Three cases: while dragging, the selected item moves by the deltas; in FREE or DRAW
		// mode, a scroll already under way adds points to the traced path; anything else returns
		// true. Only the drawing case returns false.
		if (moving) {
			editLayer.moveSelected(vX, vY);
			mapController.redraw();
			return true;
		} else if (mode != EditMode.POINT && !startingScroll) {
			int[] xy = mapController.toMapPixels((int) x, (int) y, null);
			drawLayer.addPoint(xy);
			mapController.redraw();
		} else {
			return true;
		}
		return false;
	}

	public final void onToolSelected(DialogInterface dialog, int which) {
		switch (which) {
			// Positions follow the dialog list built in showToolsMenu.
			case 0:
				showSimplifyDialog();
				break;
			case 1:
				joinSegments(false);
				break;
			case 2:
				closeSegment();
				break;
		}
	}

	@Override
	public void onTouchRelease() {
		// Ends a drag: the undo step on top, the one pushed in onPanMove, records the final
		// position before the selection is cleared.
		if (moving) {
			moving = false;
			if (!undoStack.isEmpty()) {
				Undoable undoAction = (Undoable) undoStack.peek();
				if (undoAction instanceof WptMove) {
					((WptMove) undoAction).snapshot();
				} else if (undoAction instanceof PointEdit) {
					((PointEdit) undoAction).snapshot();
				}
			}
			editLayer.endMove();
			editLayer.clearSelectedPoint();
			editLayer.clearSelectedWpt();
			mapController.redraw();
			modified = true;
		} else {
			// Ends the traced path. In DRAW mode the path is cleared and merged into the track; in
			// FREE mode it stays as the area used by delete.
			if (mode != EditMode.POINT) {
				drawLayer.endPath();
				//  Draw mode
				if (mode == EditMode.DRAW) {
					Track t = drawLayer.getTrack();
					drawLayer.clear();
					insertDrawnPath(t);
				}
			}
			updateScaleBar();
		}
	}

	/**
	 * Zooms to the track bounds and attaches the track to the edit overlay; with no map source it
	 * does nothing, and fitting stays false so a later refreshMap retries.
	 */
	public final void fitToTrack() {
		if (mapController.getMapSource() == null) {
			return;
		}
		fitting = true;
		double[] dim = track.bounds;
		// Zooming is skipped when the bounds fail this check or the map has no width yet, but the
		// track is still attached.
		if (dim[1] > dim[0] && mapWidth > 0) {
			mapController.zoomToBounds(dim[0], dim[1], dim[2], dim[3], true);
			mapController.redraw();
		}
		editLayer.setTrack(track);
		updateScaleBar();
		mapController.redraw();
	}

	@Override
	public boolean onScroll(float x, float y) {
		// Starts a new traced path in FREE or DRAW mode; while dragging, it returns false without
		// drawing.
		if (moving) {
			return false;
		} else if (mode != EditMode.POINT) {
			int[] xy = mapController.toMapPixels((int) x, (int) y, null);
			drawLayer.startPath(xy);
		} else {
			return true;
		}
		return false;
	}

	public final void setMode(EditMode mode) {
		this.mode = mode;
		editLayer.clearSelectedPoint();
		editLayer.clearSelectedWpt();
		// POINT and FREE use a filled grey area with a black outline; DRAW clears any old path and
		// draws an unfilled line with the colour and width from config.
		if (EditMode.DRAW != this.mode) {
			drawLayer.setFilled(true);
			drawLayer.setFillColor(0x80A0A0A0);
			drawLayer.setLineColor(Color.BLACK);
			drawLayer.setLineWidth(3 * aplicacion.config.velocity);
		} else {
			drawLayer.clear();
			drawLayer.setFilled(false);
			drawLayer.setLineColor(aplicacion.config.joinCount);
			drawLayer.setLineWidth(aplicacion.config.pivotX);
		}
		mapController.redraw();
	}

	public final void saveTrackName(String newName) {
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		aplicacion.mainExecutor.execute(() -> saveTrack(newName));
	}

	/**
	 * Returns {point selected, waypoint selected}. A traced area also counts for each kind when it
	 * contains at least one track point or waypoint.
	 */
	public final boolean[] getSelectionState() {
		boolean[] selStatus = {false, false};
		selStatus[0] = editLayer.getSelectedPoint() != null; // Point
		selStatus[1] = editLayer.getSelectedWpt() != null; // Wpt
		Track intersectTrack = drawLayer.getTrack();
		TrackPoint start = intersectTrack.getFirstPoint();
		if (start != null && !selStatus[0]) {
			for (PolylineShape folder : track.getSegments()) {
				try {
					// Each segment is unlocked in finally, even if a check throws, and the search
					// stops at the first point found inside the area.
					for (Object o : folder.lockedPoints()) {
						TrackPoint segPoint = (TrackPoint) o;
						if (intersectTrack.contains(segPoint.lat, segPoint.lon)) {
							selStatus[0] = true;
							break;
						}
					}
				} finally {
					folder.unlock();
				}
				if (selStatus[0]) {
					break;
				}
			}
		}
		if (start != null && !selStatus[1]) {
			for (Object o : track.getMarkers()) {
				MapOverlayItem oItem = (MapOverlayItem) o;
				if (intersectTrack.contains(oItem.lat, oItem.lon)) {
					selStatus[1] = true;
					break;
				}
			}
		}
		return selStatus;
	}

	/**
	 * Splits the segment at the selected point after confirmation. The first and last points are
	 * refused because one part would hold a single point. Example: in a 5-point segment only
	 * indexes 1 to 3 may be split.
	 */
	public final void splitAtPoint() {
		TrackEditOverlay.SelectedPoint splitPos = editLayer.getSelectedPoint();
		if (splitPos == null || splitPos.segmentIndex >= track.getSegments().size()
				|| splitPos.pointIndex >= track.getSegments().get(splitPos.segmentIndex).size()) {
			aplicacion.showMessage(R.string.tap_point, 0, 4);
			return;
		}
		PolylineShape segment = track.getSegments().get(splitPos.segmentIndex);
		int confSegPointSize = segment.size();
		if (splitPos.pointIndex == 0 || splitPos.pointIndex >= confSegPointSize - 1) {
			aplicacion.showMessage(R.string.err_new_seg, 0, 4);
			return;
		}
		new AlertDialogBuilder.Builder(ActivityRouteEditor.this).setTitle(R.string.options).setMessage(R.string.ask_split).setPositiveButton(R.string.ok, (dialog, which) -> splitSegment(segment, splitPos, confSegPointSize, dialog, which)).setNegativeButton(R.string.cancel, null).create().show();
	}

	public final void showToolsMenu() {
		// The resource entries are followed by one extra entry for closing a segment as a polygon.
		List<String> optionsList = new ArrayList(CollectionUtils.toList(getResources().getStringArray(R.array.entries_list_ed_tools)));
		optionsList.add(getString(R.string.close_as_pol));
		new ChoiceDialog2().show(ActivityRouteEditor.this, (dialog, which) -> onToolSelected(dialog, which),
				optionsList.toArray(new String[0]), getString(R.string.menu_tools2));
	}

	/**
	 * Reverts the most recent action; with an empty stack it does nothing. refreshTrack then marks
	 * the track modified even when the undo restores the loaded state.
	 */
	public final void undo() {
		if (!undoStack.isEmpty()) {
			Undoable lastAction = (Undoable) undoStack.pop();
			lastAction.undo();
			refreshTrack();
		}
	}

	@Override
	public void onPanMove(float x, float y) {
		if (track == null || mapController.getPixelConverter() == null) {
			return;
		}
		int[] xy = mapController.toMapPixels((int) x, (int) y, null);
		MapContext.OverlayListener tappedItem = editLayer.findItemAt(xy[0], xy[1]);
		if (tappedItem != null) {
			Undoable undoAction;
			if (tappedItem.wpt != null) {
				// The undo step records the position the item had before the drag; the drag itself
				// runs through onFling while moving is true.
				undoAction = new WptMove(tappedItem.wpt, tappedItem.lat, tappedItem.lon);
			} else {
				undoAction = new PointEdit(tappedItem.point, tappedItem.lat, tappedItem.lon);
			}
			undoStack.add(undoAction);
			DebugLog.trace();
			moving = true;
			mapController.stopScroll();
			mapController.redraw();
			modified = true;
		} else {
			double[] retval = {0.0, 0.0};
			// Converts the map pixel to latitude and longitude in place in retval.
			mapController.getPixelConverter().toLatLon(xy[0], xy[1], retval);
			// A null result means no point was inserted, so nothing is recorded.
			PointRef ref = editLayer.insertPointAt(retval[0], retval[1]);
			if (ref != null) {
				PointRemove undoAction = new PointRemove(track, ref);
				undoStack.add(undoAction);
				modified = true;
				mapController.redraw();
			}
		}
	}

	/**
	 * Adds a waypoint at the map centre, taking its altitude from the elevation lookup and its
	 * icon from iconType.
	 */
	public final void addCurrentLocationWpt() {
		Location loc = mapController.getCenter();
		float alt = Geodesy.getInstance().getElevation(loc.getLatitude(), loc.getLongitude());
		MapOverlayItem oi = new MapOverlayItem(track, 0, 0, loc.getLongitude(), loc.getLatitude(), alt, new Date(), iconType, aplicacion.config.queued ? aplicacion.config.resourceName : "", "");
		track.addMarker(oi, false, true);
		WptAdd undoAction = new WptAdd(track, oi);
		undoStack.add(undoAction);
		refreshTrack();
	}

	@Override
	public boolean onPanEnd(float x, float y) {
		if (track != null && mode == EditMode.POINT) {
			editLayer.clearSelectedPoint();
			editLayer.clearSelectedWpt();
			int[] xy = mapController.toMapPixels((int) x, (int) y, null);
			// A return value above 1 is treated as a hit on both a point and a waypoint, and the
			// user picks which selection to keep.
			if (editLayer.selectAt(xy[0], xy[1]) > 1) {
				new AlertDialogBuilder.Builder(ActivityRouteEditor.this).setTitle(R.string.options).setMessage(R.string.select_wpt_point).setPositiveButton(R.string.only_points, (dialog, which) -> selectPoints(dialog, which)).setNegativeButton(R.string.waypoints, (dialog, which) -> selectWaypoints(dialog, which)).create().show();
			}
			mapController.redraw();
		}
		return true;
	}

	public final void showRenameDialog() {
		// Create the custom view
		View dialogView = View.inflate(this, R.layout.et_name, null);
		TextInputLayout tl = (TextInputLayout) dialogView.findViewById(R.id.ti);
		tl.setHint(R.string.om_nombre_ruta);
		TextView textIntro = (TextView) dialogView.findViewById(R.id.intro);
		textIntro.setVisibility(View.VISIBLE);
		textIntro.setText(R.string.save_exit);

		EditText nameEdit = (EditText) dialogView.findViewById(R.id.et_value);
		nameEdit.setText(track.getBaseName());

		new CustomDialog.Builder(ActivityRouteEditor.this).setView(dialogView).setTitle(R.string.edit_track).setPositiveButton(R.string.ok, (dialog, which) -> onNameEntered(nameEdit, dialog, which)).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Clears only the traced area and any selection; the track data and the undo stack are left as
	 * they are.
	 */
	public final void clearTrack() {
		aplicacion.showMessage(R.string.select_clear, 0, 1);
		drawLayer.clear();
		editLayer.clearSelectedPoint();
		editLayer.clearSelectedWpt();
		mapController.redraw();
	}

	/**
	 * Requires a selected point and closes the segment that holds it, unless that segment is
	 * already closed.
	 */
	public final void closeSegment() {
		if (editLayer.getSelectedPoint() == null) {
			safeToast(R.string.err_no_point, 3);
			return;
		}
		PolylineShape segment = editLayer.getSelectedSegment();
		if (segment != null) {
			if (segment.closed) {
				safeToast(R.string.err_alr_closed, 3);
			} else {
				ClosePath action = new ClosePath(segment);
				action.redo();
				undoStack.add(action);
				refreshTrack();
			}
		}
	}

	/**
	 * The area delete runs in the background only when a traced area with at least one point
	 * exists; otherwise nothing happens.
	 */
	public final void deleteFreeSelection(boolean delPoints, boolean delWpts) {
		Track intersectTrack = drawLayer.getTrack();
		if (intersectTrack != null && intersectTrack.getFirstPoint() != null) {
			displayProgressDialog(getString(R.string.proceso_largo), null, false);
			aplicacion.mainExecutor.execute(() -> removeInsideArea(delPoints, intersectTrack, delWpts));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 99 is the request used by editPoint. The edited waypoint replaces the selected one
		// at the same list position, or at the front if the old one is no longer in the list.
		if (track != null && requestCode == 99 && resultCode == RESULT_OK) {
			MapOverlayItem oldItem = editLayer.getSelectedWpt();
			Object res = aplicacion.removeExtra("wpt_mod");
			if (res instanceof MapOverlayItem && oldItem != null) {
				MapOverlayItem newItem = (MapOverlayItem) res;
				WptReplace action = new WptReplace(track, oldItem, newItem);
				undoStack.add(action);
				ArrayList allMarkers = new ArrayList(track.getMarkers());
				int oldIndex = allMarkers.indexOf(oldItem);
				allMarkers.remove(oldItem);
				allMarkers.add(Math.max(oldIndex, 0), newItem);
				track.setMarkers(allMarkers);
				editLayer.setTrack(track);
				modified = true;
				mapController.redraw();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu ids 4 help, 3 map choice, 0 discard, 1 save; onOptionsItemSelected switches on
		// these.
		menu.add(4, 4, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda, aplicacion.config.fillColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(3, 3, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_site, aplicacion.config.fillColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 0, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, aplicacion.config.fillColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, 1, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.config.fillColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onDestroy() {
		// Stops a load still running so its callback does not install a track into a closing
		// activity.
		if (trackLoader != null) {
			trackLoader.cancel();
		}
		trackLoader = null;
		undoStack.clear();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case 0:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case 1:
				// Without changes, saving just closes the editor as cancelled; with changes, it
				// asks for a name and then stores the track.
				if (modified) {
					showRenameDialog();
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
				return true;
			case 3:
				openMapSelector();
				return true;
			case 4:
				showHelp();
				return true;
		}
		return false;
	}

	public final void deleteSelection() {
		boolean[] selStatus = getSelectionState();
		// With exactly one kind selected, that kind is deleted at once; with both, the user
		// chooses; with neither, a message is shown.
		if (selStatus[0] ^ selStatus[1]) {
			aplicacion.showMessage(R.string.delet_points, 0, 1);
			deleteSelected(selStatus[0], selStatus[1]);
		} else if (selStatus[0]) {
			new CustomDialog.Builder(ActivityRouteEditor.this).setMessage(R.string.delete_all).setPositiveButton(R.string.only_points, (dialog, which) -> onDeletePointsOnly(dialog, which)).setNegativeButton(R.string.waypoints, (dialog, which) -> onDeleteWaypointsOnly(dialog, which)).setNeutralButton(R.string.only_both, (dialog, which) -> onDeleteAllSelected(dialog, which)).create().show();
		} else {
			aplicacion.showMessage(R.string.nothing_sel, 0, 2);
		}
	}

	public final void deleteSelected(boolean delPoints, boolean delWpts) {
		// In DRAW mode nothing is deleted.
		if (mode == EditMode.POINT) {
			deletePoints(delPoints, delWpts);
		} else if (mode == EditMode.FREE) {
			deleteFreeSelection(delPoints, delWpts);
		}
	}

	public final void deletePoints(boolean delPoints, boolean delWpts) {
		int deletedItems = 0;
		CompositeAction undoAction = new CompositeAction();
		// The composite action is pushed before anything is removed, so it goes on the stack even
		// when nothing is deleted.
		undoStack.add(undoAction);
		if (delPoints) {
			TrackEditOverlay.SelectedPoint selPoint = editLayer.getSelectedPoint();
			if (track != null && selPoint != null && selPoint.segmentIndex < track.getSegments().size()) {
				PolylineShape p = track.getSegments().get(selPoint.segmentIndex);
				if (selPoint.pointIndex < p.size()) {
					deletedItems++;
					PointRef ref = new PointRef();
					ref.segmentIndex = selPoint.segmentIndex;
					ref.pointIndex = selPoint.pointIndex;
					ref.point = p.getPoint(selPoint.pointIndex);
					// The point is read into the ref before removal so PointInsert can put the
					// same object back.
					p.removePoint(selPoint.pointIndex);
					undoAction.add(new PointInsert(track, ref));
					modified = true;
				}
			}
			editLayer.clearSelectedPoint();
		}
		if (delWpts) {
			MapOverlayItem selItem = editLayer.getSelectedWpt();
			if (selItem != null) {
				deletedItems++;
				ArrayList allMarkers = new ArrayList(track.getMarkers());
				allMarkers.remove(selItem);
				track.setMarkers(allMarkers);
				undoAction.add(new WptRestore(track, selItem));
				modified = true;
				editLayer.clearSelectedWpt();
			}
		}
		if (deletedItems != 0) {
			drawLayer.clear();
			editLayer.setTrack(track);
			mapController.redraw();
		}
	}

	@Override
	public void onTypeSelected(IconEntry entry) {
		iconType = entry.type;
		typeIcon.setImageDrawable(new BitmapDrawable(getResources(), entry.getBitmap()));
	}

	/**
	 * Merges all non-empty segments, in order, into one segment. When a segment starts earlier in
	 * time than the previous one ended, the user must confirm unless force is set.
	 */
	public final void joinSegments(boolean force) {
		ArrayList allPoints = new ArrayList();
		boolean outOfOrder = false;
		for (PolylineShape folder : track.getSegments()) {
			TrackPoint p = folder.getFirst();
			if (p == null) {
				continue;
			}
			if (!allPoints.isEmpty()) {
				TrackPoint lastPointAdded = (TrackPoint) allPoints.get(allPoints.size() - 1);
				if (p.time < lastPointAdded.time) {
					if (!force) {
						confirmForce();
						return;
					}
					outOfOrder = true;
				}
			}
			allPoints.addAll(folder.getPoints());
		}
		// When times no longer run forward, the points are copied and all copies' times are
		// cleared to 0 rather than left out of order.
		if (outOfOrder) {
			for (int i = 0; i < allPoints.size(); i++) {
				// The points are cloned before their times are zeroed, because the old segments
				// kept by TrackReplace hold the same point objects and would otherwise lose their
				// times.
				allPoints.set(i, ((TrackPoint) allPoints.get(i)).clone());
			}
			for (Iterator pi = allPoints.iterator(); pi.hasNext(); ((TrackPoint) pi.next()).time = 0) {
			}
		}
		Track tempTrack = new Track();
		tempTrack.getCurrentSegment().setPoints(allPoints);
		// Without the cloning above, the old and new segments share point objects; undo brings
		// back the old segment list.
		TrackReplace action = new TrackReplace(track, track.getSegments(), tempTrack.getSegments());
		undoStack.add(action);
		track.setSegments(tempTrack.getSegments());
		aplicacion.showMessage(R.string.done, 0, 1);
		refreshTrack();
	}

	@Override
	public WindowInsetsCompat setInsets(WindowInsetsCompat insets) {
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
		// Each side uses the larger of the system bar and cutout insets; the top and sides pad the
		// app bar, the bottom pads the bottom view.
		int top = Math.max(bars.top, cutout.top);
		int right = Math.max(bars.right, cutout.right);
		int left = Math.max(bars.left, cutout.left);
		int bottom = Math.max(bars.bottom, cutout.bottom);
		View appBar = findViewById(R.id.appbarlayout);
		if (appBar != null) {
			appBar.setPadding(left, top, right, 0);
		}
		findViewById(R.id.bottom_view).setPadding(0, 0, 0, bottom);
		return WindowInsetsCompat.CONSUMED;
	}

	public final void showSimplifyDialog() {
		// Create the custom view
		View dialogView = View.inflate(this, R.layout.simplify, null);
		// The checkbox is hidden, so only the tolerance field is used; the dialog cannot be
		// dismissed by tapping outside, so one of the buttons must be pressed.
		dialogView.findViewById(R.id.checkBox1).setVisibility(View.GONE);
		EditText editText = (EditText) dialogView.findViewById(R.id.editText);

		// Create and show the dialog
		new CustomDialog.Builder(ActivityRouteEditor.this).setView(dialogView).setPositiveButton(R.string.aceptar, (dlg, which) -> onSimplifyConfirm(editText, dlg, which)).setNegativeButton(R.string.cancel, (dlg, which) -> onSimplifyCancel(editText, dlg, which)).setCancelable(false).create().show();
	}

	@Override
	public void initMapController() {
		setActionBarNoBack(getString(R.string.route_ed));
		// editLayer is added before drawLayer, so the traced path is drawn above the track.
		mapController.setEditMode(true);
		mapController.setGestureListener(this);
		mapController.setMapListener(this);
		mapController.addOverlay(editLayer);
		editLayer.setDrawing(true);
		mapController.addOverlay(drawLayer);
		drawLayer.setDrawing(true);
		// A missing extra gives id -1, which is passed to the loader as is.
		loadTrack(getIntent().getLongExtra("track", -1));
		// Selector modo
		FormatSpinnerAdapter editSelector = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_selector), getResources().getStringArray(R.array.edit_selector), 0);
		editSelector.setOnItemSelectedListener(position -> onModeSelected(position));

		typeIcon = (ImageView) findViewById(R.id.ib_tipo);
		typeIcon.setOnClickListener(v -> showWptsDialog(v));

		((ImageButton) findViewById(R.id.Bt_clear)).setOnClickListener(v -> onClearClick(v));
		((ImageButton) findViewById(R.id.Bt_del)).setOnClickListener(v -> onDeleteClick(v));
		((ImageButton) findViewById(R.id.Bt_split)).setOnClickListener(v -> onSplitClick(v));
		((ImageButton) findViewById(R.id.Bt_add)).setOnClickListener(v -> onAddClick(v));
		((ImageButton) findViewById(R.id.Bt_wpt)).setOnClickListener(v -> onWptClick(v));
		((ImageButton) findViewById(R.id.Bt_undo)).setOnClickListener(v -> onUndoClick(v));
		((ImageButton) findViewById(R.id.Bt_tools)).setOnClickListener(v -> onToolsClick(v));
		View cv = findViewById(R.id.cv);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int minScreenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cv.getLayoutParams();
		// The cv view is set to 90% of the shorter screen side.
		params.width = (int) (minScreenSize * 0.9F);
		cv.setLayoutParams(params);
	}

	/**
	 * Rebuilds the edit overlay for the current map source and zoom, and marks the track modified.
	 */
	public final void refreshTrack() {
		editLayer.update(mapController.getMapSource(), mapController.getZoom());
		modified = true;
		mapController.redraw();
	}

	@Override
	public MapSource currentMap() {
		// A source that cannot be resolved closes the editor. HTTP sources are used as they are;
		// other sources must have their last layer cover the intent's lat/lon, which default to
		// 0,0, or a source found by name is used instead.
		MapSource finalSource = resolveMap("R_E");
		if (finalSource == null) {
			finish();
			return null;
		}
		if (finalSource instanceof HttpMapSource) {
			return finalSource;
		}
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lon = getIntent().getDoubleExtra("lon", 0);
		if (!finalSource.layers[finalSource.layers.length - 1].contains(lat, lon, 0, 0)) {
			finalSource = findMapByName("R_E");
			if (finalSource == null) {
				finish();
				return null;
			}
		}
		return finalSource;
	}

	/**
	 * Shown when segment times run backwards; accepting it calls joinSegments with force.
	 */
	public final void confirmForce() {
		new AlertDialogBuilder.Builder(this).setStyle(3).setMessage(getString(R.string.edit_force)).setPositiveButton(R.string.aceptar, (dialog, which) -> onForceSimplify(dialog, which)).setNegativeButton(R.string.cancel, null).create().show();
	}

	public final void editPoint() {
		// A valid selected point opens the coordinates dialog, whose result reaches
		// onCoordinatesChanged; otherwise a selected waypoint opens the waypoint editor for result
		// 99.
		TrackEditOverlay.SelectedPoint linePoint = editLayer.getSelectedPoint();
		if (linePoint == null || linePoint.segmentIndex >= track.getSegments().size()
				|| linePoint.pointIndex >= track.getSegments().get(linePoint.segmentIndex).size()) {
			MapOverlayItem selWpt = editLayer.getSelectedWpt();
			if (selWpt == null) {
				aplicacion.showMessage(R.string.nothing_to_edit, 0, 4);
			} else {
				aplicacion.putExtra("track_to_edit", selWpt.group);
				Intent i = new Intent(ActivityRouteEditor.this, ActivityWptCreation.class);
				i.putExtra("notsave", true);
				// A waypoint with a non-negative trackId is opened by that id; otherwise its track
				// id and coordinates are passed.
				if (selWpt.trackId >= 0) {
					i.putExtra("poi_id", selWpt.trackId);
					startActivityForResult(i, 99);
				} else {
					i.putExtra("track_id", track.trackId);
					i.putExtra("lat", selWpt.lat);
					i.putExtra("lon", selWpt.lon);
					i.putExtra("alt", selWpt.altitude);
					startActivityForResult(i, 99);
				}
			}
		} else {
			TrackPoint pe = track.getSegments().get(linePoint.segmentIndex).getPoint(linePoint.pointIndex);
			new CoordinatesDialog(ActivityRouteEditor.this, pe.lat, pe.lon, pe.altitude, Double.NaN, Double.NaN, true, false, ActivityRouteEditor.this, R.string.edit_coordinates);
		}
	}

	/**
	 * Merges a path drawn in DRAW mode into the track. Both ends on the same segment splice it
	 * between the points under them; any other case adds it as a new segment.
	 */
	public final void insertDrawnPath(Track drawnTrack) {
		PolylineShape trackPoints = drawnTrack.getCurrentSegment();
		if (trackPoints.size() < 2) { // The path is too short
			return;
		}
		TrackPoint trkFirst = trackPoints.getFirst();
		TrackPoint trkLast = trackPoints.getLast();
		// Select the track point under the first drawn point
		int[] xy = new int[2];
		mapController.getCurrentLayer().getProjection().toPixels(trkFirst.lat, trkFirst.lon, xy);
		// selectAt is used only to find the point under the drawn end; the selection is cleared
		// right after reading it.
		editLayer.selectAt(xy[0], xy[1]);
		TrackEditOverlay.SelectedPoint selSegA = editLayer.getSelectedPoint();
		editLayer.clearSelectedPoint();
		editLayer.clearSelectedWpt();
		// Select the track point under the last drawn point
		mapController.getCurrentLayer().getProjection().toPixels(trkLast.lat, trkLast.lon, xy);
		editLayer.selectAt(xy[0], xy[1]);
		TrackEditOverlay.SelectedPoint selSegB = editLayer.getSelectedPoint();
		editLayer.clearSelectedPoint();
		editLayer.clearSelectedWpt();
		if (selSegB == null || selSegA == null || selSegA.segmentIndex != selSegB.segmentIndex) {
			// Creates a new segment with the drawn path
			List segPoints = trackPoints.copyPoints();
			PolylineShape newSegment = track.addNewSegment();
			newSegment.setPoints(segPoints);
			// A segIndex of -1 tells SegmentJoin.undo to remove the last segment.
			SegmentJoin action = new SegmentJoin(track, -1, -1, 0, segPoints, null);
			undoStack.add(action);
		} else {
			// In case that the path was drawn reversed sets ordering in both segment and path
			if (selSegA.pointIndex > selSegB.pointIndex) {
				Collections.reverse(trackPoints.getPoints());
				TrackEditOverlay.SelectedPoint aux = selSegB;
				selSegB = selSegA;
				selSegA = aux;
			}
			// The target segment is taken from the edit overlay's track by the selected segment
			// index.
			PolylineShape targetSegment = editLayer.getTrack().getSegments().get(selSegA.segmentIndex);
			List segPoints = targetSegment.copyPoints();
			// The segment is rebuilt from its points up to the first selected point, then the
			// drawn points, finally its points from the last selected point to the end
			ArrayList frag1 = new ArrayList(segPoints.subList(0, selSegA.pointIndex + 1));
			long millis1 = ((TrackPoint) frag1.get(frag1.size() - 1)).time;
			long millis2 = ((TrackPoint) segPoints.get(selSegB.pointIndex)).time;
			millis2 -= millis1;
			// The time gap is split into drawn-count + 1 equal steps. Example: anchors at 1000 and
			// 5000 ms with 3 drawn points give a step of 1000, so the points get times 2000, 3000
			// and 4000.
			millis2 /= trackPoints.size() + 1;
			// Spread the drawn points evenly in time between both ends
			int inc = 1;
			for (Iterator filler = trackPoints.getPoints().iterator(); filler.hasNext(); inc++) {
				TrackPoint tp = (TrackPoint) filler.next();
				tp.time = inc * millis2 + millis1;
			}
			frag1.addAll(trackPoints.getPoints());
			// The second anchor and everything after it are kept; the original points between the
			// two anchors are dropped and saved below for undo.
			frag1.addAll(segPoints.subList(selSegB.pointIndex, segPoints.size()));
			targetSegment.setPoints(frag1);
			ArrayList oldPoints;
			// When both ends hit the same point there is nothing between them, so no tail is
			// saved.
			if (selSegB.pointIndex > selSegA.pointIndex) {
				oldPoints = new ArrayList(segPoints.subList(selSegA.pointIndex + 1, selSegB.pointIndex));
			} else {
				oldPoints = null;
			}
			SegmentJoin undoAction = new SegmentJoin(track, selSegA.segmentIndex, selSegA.pointIndex, selSegB.pointIndex, trackPoints.getPoints(), oldPoints);
			undoStack.add(undoAction);
		}
		refreshTrack();
	}

	/**
	 * Shows a cancellable progress dialog and loads the track on a ControllableThread; the result
	 * is handed to the UI thread.
	 */
	public final void loadTrack(long trackId) {
		displayProgressDialog(getString(R.string.proceso_largo), di -> onProgressCancel(di), false);
		trackLoader = new ControllableThread() {
			public final void onTrackLoaded(Track trackX) {
				ActivityRouteEditor.this.dismissProgressDialog();
				// Ignores the result if the load was cancelled or the activity is closing. A null
				// track closes the editor with an error; otherwise refreshMap fits the map to it.
				if (!cancelled && !ActivityRouteEditor.this.destroyed && !ActivityRouteEditor.this.isFinishing()) {
					track = trackX;
					if (trackX == null) {
						ActivityRouteEditor.this.finish();
						ActivityRouteEditor.this.aplicacion.showMessage(R.string.error, 0, 3);
						return;
					}
					ActivityRouteEditor.this.refreshMap();
				}
			}

			@Override
			public void run() {
				Track t = TrackDbHelper.loadTrack(trackId, true, true, false);
				if (t != null) {
					// Bounds are computed on the worker thread because fitToTrack reads
					// track.bounds.
					t.computeBounds(true);
				}
				// A cancelled load posts nothing to the UI thread.
				if (cancelled) {
					return;
				}
				ActivityRouteEditor.this.runOnUiThread(() -> onTrackLoaded(t));
				trackLoader = null;
			}
		};
		trackLoader.start();
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_route_editor;
	}

}
