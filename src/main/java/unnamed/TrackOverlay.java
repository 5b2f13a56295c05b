/*
 * Lets the user draw track segments and place waypoints on the map by touch. Geographic points are
 * kept in a Track, and a parallel list of screen paths is kept in border, one PathSegment per
 * segment. Touch handlers convert screen pixels to coordinates through prov, append them to the
 * current segment and extend the matching path. The integer mode decides the behaviour: drags draw
 * freehand below 2, taps add POIs in 2, points in 3 and 4, and both above 4, while mode 7 only
 * collects markers. Each edit pushes an EditEventType onto history so undo can reverse it.
 * rebuildPathAsync recomputes every path on the executor and hands the result to the main thread,
 * with ready false in between so draw skips frames.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackOverlay extends Overlay2 {
	/**
	 * Minimum Manhattan distance in pixels between accepted touches: from (100,100) to (102,102)
	 * the distance is 4, so that touch is ignored.
	 */
	private static final int TOUCH_MIN_DISTANCE = 5;
	public int mode;
	public Paint textPaint;
	
	/**
	 * Screen position of the last accepted touch, used for that distance check; finalizeSegment
	 * resets it to (0,0).
	 */
	public final int[] lastPoint = new int[] { 0, 0 };
	/**
	 * Scratch pair filled by prov.getDoubleArray; index 1 goes into a TrackPoint's first argument
	 * and index 0 into its second.
	 */
	public final double[] to = new double[] { 0, 0 };
	public final Aplicacion app = Aplicacion.instance;
	public Paint strokePaint, fillPaint;

	public Track track;
	public PointTypeListener listener;
	/**
	 * Stack of edit steps; undo pops the last entry and reverses it.
	 */
	public final ArrayList<EditEventType> history = new ArrayList<>();
	/**
	 * False while rebuildPathAsync is running, and draw renders nothing until it turns true.
	 */
	public boolean ready = true;
	public Bitmap bola;
	public int bitmapOffset;
	public float strokeWidth = Aplicacion.instance.config.lineWidth;
	public int strokeColor = 0xffffffff;
	public int fillColor = 0xa0ffffff;
	/**
	 * Screen position where the marker bitmap is drawn in modes 3 and 4; (0,0) means none.
	 */
	public final int[] touchPoint = new int[] { 0, 0 };
	public boolean inSegment;
	public GeocodeTask task;
	public boolean closeSegment;
	/**
	 * Screen paths paired by index with the track's segments; the whole list is replaced rather
	 * than edited in place, see syncPathList.
	 */
	public ArrayList<PathSegment> border;
	public int altitude;

	/**
	 * Holds a segment's path relative to originX/originY, the screen position of its first point;
	 * the path is shifted into view only while drawing. Touch handlers and draw lock the instance
	 * while using its path.
	 */
	public static class PathSegment {
		public int originX;
		public int originY;
		public final Path path = new Path();
	}

	public void reset() {
		if (prov == null) {
			return;
		}
		inSegment = false;
		history.clear();
		// Markers of the replaced track are removed through the repository on the main executor,
		// using the captured old track rather than the new field.
		if (!track.getMarkers().isEmpty()) {
			Track old = track;
			Aplicacion.instance.mainExecutor.execute(() -> discardMarkers(old));
		}
		track = new Track();
		track.setGroup(StringUtils2.normalize("--?"));
		border = new ArrayList<>();
		syncPathList();
	}

	public static void discardMarkers(Track old) {
		TrackRepository.removeTracks(old.getMarkers());
	}

	public void setCloseSegment(boolean close) {
		this.closeSegment = close;
	}

	public void setStrokeColor(int val) {
		this.strokeColor = val;
	}

	public void setFillColor(int val) {
		this.fillColor = val;
	}

	public void setMode(int mode) {
		this.touchPoint[0] = 0;
		this.touchPoint[1] = 0;
		if (prov == null) {
			this.mode = mode;
			// Modes 1, 4 and 6 make finalizeSegment close the segment back to its first point.
			setCloseSegment(mode == 1 || mode == 4 || mode == 6);
			return;
		}
		// An unfinished segment is finalized under the old mode first. When that succeeds from
		// mode 4 or 6, a POINT step is recorded, so the next undo removes the closing point and
		// clears filled and closed; the listener then hears SEGMENT.
		if (inSegment) {
			boolean modeChanged = finalizeSegment();
			if (modeChanged) {
				EditEventType e = null;
				switch (this.mode) {
				case 4, 6 -> e = EditEventType.POINT;
				default -> {
				}
				}
				if (e != null) {
					this.history.add(e);
				}
			}
			if (modeChanged && this.listener != null) {
				this.listener.onModeChanged(EditEventType.SEGMENT);
			}
		}
		this.mode = mode;
		setCloseSegment(mode == 1 || mode == 4 || mode == 6);
	}

	public void setModeListener(PointTypeListener listener) {
		this.listener = listener;
	}

	public void setStrokeWidth(float value) {
		this.strokeWidth = value;
	}

	// The names the route editor draws its area with: a freehand path from startPath through
	// addPoint to endPath, closed and filled when setFilled is on.

	public void clear() {
		reset();
	}

	public void setFilled(boolean filled) {
		setCloseSegment(filled);
	}

	public void setLineColor(int color) {
		setStrokeColor(color);
	}

	public void setLineWidth(float width) {
		setStrokeWidth(width);
	}

	public void startPath(int[] pos) {
		onTouchStart(pos);
	}

	public void addPoint(int[] pos) {
		onTouchMove(pos);
	}

	public void endPath() {
		if (inSegment) finalizeSegment();
	}

	public void setTrack(Track track) {
		this.track = track;
		// The path list is resized to the new track at once and then rebuilt in the background.
		syncPathList();
		rebuildPathAsync(null, -1);
	}

	public Track getTrack() {
		return this.track;
	}

	public enum EditEventType {
		SEGMENT, POI, BOTH_SEG_POI, POINT, BOTH_POINT_POI;

		public static EditEventType[] all() {
			return new EditEventType[] { SEGMENT, POI, BOTH_SEG_POI, POINT, BOTH_POINT_POI };
		}
	}

	public interface PointTypeListener {
		/**
		 * Called with the kind of edit step that was made.
		 *
		 * @param mode
		 */
		void onModeChanged(EditEventType mode);
	}

	public void setElevation(int value) {
		this.altitude = value;
	}

	@Override
	public void rebuildPathAsync(MapSource ms, int index) {
		super.rebuildPathAsync(ms, index);
		if (prov == null) {
			return;
		}
		// Drawing stops until the new paths arrive, and any earlier rebuild is cancelled so that
		// only the latest result is delivered.
		ready = false;
		if (task != null) {
			task.cancel();
		}
		// Provider, track and segment list are captured now, so later changes to the fields do not
		// affect this run.
		final CoefficientProvider prov = this.prov;
		final Track track = this.track;
		final List<PolylineShape> segments = track.getSegments();
		GeocodeTask pathRebuild = new GeocodeTask() {
			// Runs on the main thread; a task cancelled in the meantime leaves border and ready
			// untouched.
			public final void deliver(ArrayList<PathSegment> res) {
				if (cancelled) {
					return;
				}
				border = res;
				syncPathList();
				ready = true;
				app.progressNotifier.post(new AppEvent(0));
			}

			@Override
			public void run() {
				// Builds each segment's path the way the touch handlers do: origin at the first
				// point's screen position, then lineTo offsets from it. The first point maps onto
				// the origin and is skipped by the same-pixel check, so the path starts at (0,0).
				// With origin (200,300), a point at (210,290) adds lineTo(10,-10).
				ArrayList<PathSegment> border = new ArrayList<>();
				int[] coords = new int[2];
				int[] last = new int[2];
				for (PolylineShape seg : segments) {
					PathSegment path = new PathSegment();
					border.add(path);
					TrackPoint first = seg.firstPoint();
					if (first != null) {
						prov.getTransformedInts(first.lat, first.lon, coords);
						path.originX = coords[0];
						path.originY = coords[1];
						last[0] = coords[0];
						last[1] = coords[1];
					}
					try {
						for (final TrackPoint tp : (List<TrackPoint>) seg.getPoints()) {
							prov.getTransformedInts(tp.lat, tp.lon, coords);
							// Consecutive points that land on the same pixel add nothing to the
							// path.
							if (coords[0] != last[0] || coords[1] != last[1]) {
								path.path.lineTo(coords[0] - path.originX, coords[1] - path.originY);
								last[0] = coords[0];
								last[1] = coords[1];
							}
						}
					} finally {
						// unlockRead runs even if projecting a point throws.
						seg.unlockRead();
					}
				}
				// Cancellation is checked between phases, so a superseded run stops before
				// touching markers or the main thread.
				if (cancelled) {
					return;
				}
				for (MapOverlayItem mrk : track.getMarkers()) {
					mrk.updateBounds(prov, coords);
				}

				if (cancelled) {
					return;
				}
				app.runOnMainThread(() -> deliver(border));

			}
		};
		task = pathRebuild;
		executor.submit(pathRebuild);
	}

	public void onTouchDown(final int[] pos) {
		if (prov == null) {
			return;
		}
		// Mode 7 only collects markers through onItemsChanged, so taps draw nothing.
		if (mode == 7) {
			return;
		}
		if (Math.abs(lastPoint[0] - pos[0]) + Math.abs(lastPoint[1] - pos[1]) < TOUCH_MIN_DISTANCE) {
			return;
		}
		// Only tap modes above 2 add track points: the first tap starts a segment and later taps
		// append to it. pointAdded turns false when a tap in mode 4 or 6 closed the segment
		// instead.
		boolean pointAdded = true;
		if (this.mode > 2) {
			if (mode == 3 || mode == 4) {
				this.touchPoint[0] = pos[0];
				this.touchPoint[1] = pos[1];
			}
			if (inSegment) {
				pointAdded = this.appendPoint(pos);
			} else {
				startSegmentAt(pos);
			}
		}
		// Mode 2 places a POI on each tap; modes above 4 place one with each added point.
		if ((mode == 2 || mode > 4) && pointAdded) {
			addPoi(pos);
		}
		// The history entry tells undo what to reverse: POI for mode 2, POINT for modes 3 and 4,
		// and for higher modes BOTH_POINT_POI, or POINT when no POI was added.
		if (mode == 2) {
			EditEventType e = EditEventType.POI;
			this.history.add(e);
			if (this.listener != null) {
				this.listener.onModeChanged(e);
			}
		} else if (mode == 4
				|| mode == 3) {
			this.history.add(EditEventType.POINT);
		} else if (mode > 4) {
			if (pointAdded) {
				this.history.add(EditEventType.BOTH_POINT_POI);
			} else {
				this.history.add(EditEventType.POINT);
			}
		}
	}

	public void onTouchStart(int[] pos) {
		if (prov == null) {
			return;
		}
		// Only drag modes below 2 start a segment on touch start; tap modes start one on touch
		// down.
		if (mode < 2) {
			startSegmentAt(pos);
		}
	}

	public final void startSegmentAt(final int[] pos) {
		// Adds a new segment with the current stroke settings and the touched point as its first
		// point, then pads border with a fresh path for it. That path is reset with its origin at
		// the touch, so later points are stored as offsets.
		inSegment = true;
		prov.getDoubleArray(pos[0], pos[1], to);
		float elev = Geodesy.getInstance().elevationAt(to[0], to[1]);
		track.addNewSegment();
		track.getCurrentSegment().strokeColor = strokeColor;
		track.getCurrentSegment().strokeWidth = strokeWidth;
		track.getCurrentSegment().setName("");
		// Elevations at or below -9999 are stored as 0.
		track.getCurrentSegment().addPoint(new TrackPoint(to[1], to[0], elev > -9999.0F ? elev : 0, 0L),
				true);
		syncPathList();
		PathSegment path = border.get(border.size() - 1);
		synchronized (path) {
			path.path.reset();
			lastPoint[0] = pos[0];
			lastPoint[1] = pos[1];
			path.originY = pos[1];
			path.originX = pos[0];
			path.path.moveTo(0,0);
		}
	}

	public final void syncPathList() {
		// Makes border the same length as the segment list by trimming from the end or appending
		// empty paths; 3 paths and 5 segments, for example, gives 2 new empty paths. A new list is
		// built and assigned, so a draw holding the old list keeps a stable one.
		ArrayList<PathSegment> list = new ArrayList<>(border);
		while (list.size() > track.getSegments().size()) {
			int i = list.size() - 1;
			list.remove(i);
		}
		while (track.getSegments().size() > list.size()) {
			list.add(new PathSegment());
		}
		border = list;
	}
	
	@Override
	public void onItemsChanged(List list, MapContext.OverlayListener closer) {
		// Only mode 7 collects markers from the given list.
		if (mode == 7) {
			track.collectMarkers(list, closer);
		}
	}

	@Override
	public void draw(Canvas canvas, int layer, int originX, int originY, int width, int height, float rotation,
					 float scale) {
		if (!ready) {
			return;
		}
		switch (layer) {
		case 1 -> {
			// border
			ArrayList<PathSegment> border = this.border;
			// Layer 1 draws segment paths, and only for indices present in both border and the
			// segment list.
			int size = border.size();
			List<PolylineShape> segments = track.getSegments();
			int trackCount = segments.size();
			for (int i = 0; i < size; i++) {
				if (i >= trackCount) {
					break;
				}
				PathSegment s = border.get(i);
				PolylineShape shape = segments.get(i);
				strokePaint.setColor(shape.strokeColor);
				fillPaint.setColor(shape.fillColor);
				// Stroke width is divided by the canvas scale so that lines keep a constant
				// on-screen width.
				strokePaint.setStrokeWidth(shape.strokeWidth / scale);
				synchronized (s) {
					// The path is shifted into view coordinates only for drawing and shifted back
					// afterwards, under the path's lock, so its stored offsets stay relative to
					// its origin.
					s.path.offset(-originX + s.originX, -originY + s.originY);
					if (!canvas.quickReject(s.path, Canvas.EdgeType.BW)) {
						// Fill is drawn before the stroke so the outline stays on top.
						if (shape.filled) {
							canvas.drawPath(s.path, fillPaint);
						}
						canvas.drawPath(s.path, strokePaint);
					}
					s.path.offset(+originX - s.originX, +originY - s.originY);
				}
			}
		}
		case 2 -> {
			// Layer 2 undoes the canvas scale so marker bitmaps and text keep their pixel size;
			// positions are multiplied by scale to match.
			canvas.save();
			float newsc = 1 / scale;
			canvas.scale(newsc, newsc);

			// markers
			for (MapOverlayItem wpt : track.getMarkers()) {
				canvas.save();
				canvas.translate((wpt.x - originX) * scale, (wpt.y - originY) * scale);
				canvas.rotate(rotation);
				// A marker without a bitmap is refreshed before it is drawn.
				if (wpt.bitmap == null) {
					wpt.refresh(true);
				}
				canvas.drawBitmap(wpt.bitmap, -wpt.anchorX, -wpt.anchorY, null);
				if (app.config.showWaypointNames) {
					canvas.drawText(wpt.getTitle(), wpt.bitmapWidth - wpt.anchorX,
							wpt.bitmapHeight - wpt.anchorY, textPaint);
				}
				canvas.restore();
			}
			// The touch marker shows only when both coordinates are non-zero, and it is drawn at
			// bitmapOffset on both axes around the point.
			if (this.touchPoint[0] != 0 && this.touchPoint[1] != 0) {
				canvas.save();
				canvas.translate((this.touchPoint[0] - originX) * scale, scale * (this.touchPoint[1] - originY));
				canvas.rotate(rotation);
				canvas.drawBitmap(bola, this.bitmapOffset, this.bitmapOffset, null);
				canvas.restore();
			}
			canvas.restore();
		}
		}
	}

	@Override
	public int compareTo(final Object another) {
		// Negative when the other overlay's priority exceeds 1050, zero when they are equal.
		return comparePriority((MapContext) another);
	}

	@Override
	public void init() {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint = new StrokePaint();
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		bola = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.bola_36);
		// Half the bitmap height, negated, used on both axes when drawing the touch marker.
		this.bitmapOffset = -bola.getHeight() / 2;
		track = new Track();
		track.setGroup(StringUtils2.normalize("--?"));
		border = new ArrayList<>();
		syncPathList();
	}

	@Override
	public int getPriority() {
		return 1050;
	}

	public final synchronized boolean appendPoint(final int[] pos) {
		// In closing modes 4 and 6, once the segment has more than two points, a tap within
		// density×32 px of the first point's screen position on both axes closes the segment
		// instead of adding a point; at density 2 the box is 64 px each way. The method then
		// returns false, so no POI is added.
		if (mode == 4 || mode == 6) {
			if (track.getCurrentSegment().size() > 2) {
				int accuracyScreen = (int) (Aplicacion.instance.config.density * 32);
				TrackPoint tp = track.getCurrentSegment().firstPoint();
				if (tp != null) {
					int[] firstPoint = prov.getTransformedInts(tp.lat, tp.lon, new int[2]);
					if (Math.abs(firstPoint[0] - pos[0]) < accuracyScreen && Math.abs(firstPoint[1] - pos[1]) < accuracyScreen) {
						finalizeSegment();
						if (this.listener != null) {
							this.listener.onModeChanged(EditEventType.SEGMENT);
						}
						this.touchPoint[0] = 0;
						this.touchPoint[1] = 0;
						return false;
					}
				}
			}
		}
		prov.getDoubleArray(pos[0], pos[1], to);
		float elev = Geodesy.getInstance().elevationAt(to[0], to[1]);
		// The point is added to the track, and the screen path extends to it as an offset from the
		// path origin.
		track.getCurrentSegment()
				.addPoint(new TrackPoint(to[1], to[0], elev > -9999.0F ? elev : 0, 0L),
						true);
		PathSegment path;
		path = border.get(border.size() - 1);
		synchronized (path) {
			path.path.lineTo(pos[0] - path.originX, pos[1] - path.originY);
		}
		lastPoint[0] = pos[0];
		lastPoint[1] = pos[1];
		return true;
	}

	@Override
	public void setDrawing(boolean drawing) {
	}

	@Override
	public void setZoomLevel(float zoomLevel, boolean animated) {
		// Stroke width shrinks as zoom grows: lineWidth 8 at zoom 2 gives 4.
		strokePaint.setStrokeWidth(app.config.lineWidth / zoomLevel);
	}

	public void onTouchMove(int[] pos) {
		if (prov == null) {
			return;
		}
		// Moves shorter than TOUCH_MIN_DISTANCE are dropped, and only drag modes below 2 append on
		// move.
		if (Math.abs(lastPoint[0] - pos[0]) + Math.abs(lastPoint[1] - pos[1]) < TOUCH_MIN_DISTANCE) {
			return;
		}
		if (mode < 2) {
			appendPoint(pos);
		}
	}

	public void addCircle(double radius, int sides, double startAngle, double cLat, double cLon,
						  boolean hasFill) {
		if (prov == null) {
			return;
		}
		if (sides > 360) {
			return;
		}
		PolylineShape shape = this.track.addNewSegment();
		Geodesy geodesy = Geodesy.getInstance();
		for (int i = 0; i < sides; i++) {
			// Vertices are spaced 360/sides degrees apart starting from startAngle, so 4 sides at
			// 45 give bearings 45, 135, 225 and 315. With 0 sides no vertex is added and the
			// segment stays empty.
			double bearing = i * 360d / sides;
			bearing = (bearing + startAngle) % 360;
			double[] ll = GeoUtils.destination(cLat, cLon, bearing, radius);
			shape.addPoint(new TrackPoint(ll[1], ll[0], geodesy.elevationAt(ll[0], ll[1]), 0L), false);
		}
		// The first vertex is appended again so that the outline ends where it started.
		TrackPoint tp = shape.firstPoint();
		if (tp != null) {
			shape.addPoint(tp, false);
		}
		if (hasFill) {
			shape.fillColor = this.fillColor;
		}
		shape.filled = hasFill;
		shape.closed = true;
		shape.showLabel = true;
		shape.strokeColor = this.strokeColor;
		shape.strokeWidth = this.strokeWidth;
		syncPathList();
		// The circle's path is built by the background rebuild, and a single SEGMENT step lets one
		// undo remove the whole circle.
		rebuildPathAsync(null, -1);
		EditEventType e = EditEventType.SEGMENT;
		this.history.add(e);
		if (this.listener != null) {
			this.listener.onModeChanged(e);
		}
	}

	public final void addPoi(int[] pos) {
		prov.getDoubleArray(pos[0], pos[1], to);
		float elev = Geodesy.getInstance().elevationAt(to[0], to[1]);
		// The POI stores both its screen position and its converted coordinates, with altitude
		// taken from setElevation.
		MapOverlayItem poi = new Waypoint(track, pos[0], pos[1], to[1], to[0],
				elev > -9999.0F ? elev : 0, new Date(), altitude, "",
				"");
		poi.type = MapOverlayItem.ItemType.EDITABLE;
		track.addEditableMarker(poi, false);
	}

	public int comparePriority(MapContext another) {
		return 1050 - another.getPriority();
	}

	public void undo() {
		if (prov == null) {
			return;
		}
		if (history.size() == 0) {
			return;
		}
		// The last entry decides what is reversed: POI kinds remove the newest marker, SEGMENT
		// kinds the last segment, and POINT kinds the last point, so BOTH_SEG_POI removes a marker
		// and a segment. The entry is popped afterwards.
		EditEventType type = history.get(history.size() - 1);
		if (type == EditEventType.POI || type == EditEventType.BOTH_SEG_POI || type == EditEventType.BOTH_POINT_POI) {
			List<MapOverlayItem> list = track.getMarkers();
			if (!list.isEmpty()) {
				removeWaypoint(list.get(list.size() - 1));
			}
		}
		if (type == EditEventType.SEGMENT || type == EditEventType.BOTH_SEG_POI) {
			removeSegment();
		}
		if (type == EditEventType.POINT || type == EditEventType.BOTH_POINT_POI) {
			removeLastPoint();
		}
		this.history.remove(this.history.size() - 1);
	}

	public final void removeLastPoint() {
		PolylineShape s = track.getCurrentSegment();
		int current = s.size();
		// A segment of one point is removed whole, and an empty one is left alone.
		if (current == 1) {
			removeSegment();
			return;
		}
		if (current <= 0) {
			return;
		}
		s.removePoint(current - 1);
		// Removing a point reopens a closed shape, and the paths are then rebuilt to match.
		s.filled = false;
		s.closed = false;
		rebuildPathAsync(null, -1);
	}

	public final void removeSegment() {
		inSegment = false;
		ArrayList<PathSegment> list = new ArrayList<>(this.border);
		int current = this.track.getSegments().size();
		int pathCount = list.size();
		// With no segments nothing is removed; otherwise the last segment and the last path go
		// together, keeping indices paired.
		if (current > 0) {
			this.track.removeLastSegment();
			if (pathCount > 0) {
				list.remove(pathCount - 1);
			}
			border = list;
			syncPathList();
		}
	}

	public void finishSegment() {
		if (prov == null) {
			return;
		}
		// Only drag modes record a step here, and only when finalizeSegment kept the segment.
		if (mode < 2) {
			if (finalizeSegment()) {
				EditEventType e = EditEventType.SEGMENT;
				this.history.add(e);
				if (this.listener != null) {
					this.listener.onModeChanged(e);
				}
			}
		}
	}

	public final boolean finalizeSegment() {
		inSegment = false;
		lastPoint[0] = 0;
		lastPoint[1] = 0;
		PolylineShape shape = track.getCurrentSegment();
		// In drag modes a stroke of fewer than three points is discarded: its points are cleared,
		// and the segment itself is removed unless it is the only one. The method returns false,
		// so callers record no step.
		if (mode < 2 && shape.size() < 3) {
			int current = track.getSegments().size();
			shape.setPoints(new ArrayList<>());
			if (current > 1) {
				removeSegment();
			}
			return false;
		}
		// When closing, a line back to the first point is added to the path and the first point is
		// appended again; the shape is then marked filled and closed with the current fill colour.
		if (closeSegment) {
			PathSegment find = border.get(border.size() - 1);
			TrackPoint tp = shape.firstPoint();
			int originCoords[] = new int[2];
			prov.getTransformedInts(tp.lat, tp.lon, originCoords);
			synchronized (find) {
				find.path.lineTo(originCoords[0] - find.originX, originCoords[1] - find.originY);
			}
			shape.addPoint(tp, true);
			shape.fillColor = fillColor;
			shape.filled = true;
			shape.closed = true;
			shape.showLabel = true;
		}
		return true;
	}

	public boolean isMeasuring() {
		return mode < 2;
	}

	public final void removeWaypoint(MapOverlayItem wpt) {
		// A copy is edited and set back rather than changing the track's list in place.
		final ArrayList<MapOverlayItem> l = new ArrayList<>(this.track.getMarkers());
		l.remove(wpt);
		this.track.setMarkers(l);
		// Only waypoints with a trackId above -1 are also removed through the repository in the
		// background.
		if (wpt.trackId > -1L) {
			TrackRepository.removeTrackInBackground(wpt);
		}
	}

	public void selectWaypoint(MapOverlayItem wpt) {
		CoefficientProvider prov = this.prov;
		if (prov == null) {
			return;
		}
		// The waypoint's screen bounds are refreshed, it is made editable, and it replaces the
		// matching marker in the track.
		if (wpt != null) {
			wpt.updateBounds(prov, new int[2]);
			wpt.type = MapOverlayItem.ItemType.EDITABLE;
			this.track.replaceMarker(wpt);
		}
	}

	/** Kinds of item an edited zone holds. */
	public enum ItemType {
		POI, SEGMENT
	}
}
