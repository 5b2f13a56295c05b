/*
 * Draws loaded routes on the map canvas: their lines in draw pass 1, and their waypoints and
 * distance markers in pass 2. onMapChanged snapshots the route fields, cancels any running task
 * and builds the route paths on the executor. The task hands its results to the main thread, which
 * swaps in overlayItems and the shared distance-marker track and sets ready; drawLayer draws
 * nothing until then. applyPreferences and setZoomLevel size the paints and fetch cached arrow
 * effects, so init must create the paints before either runs. A hand-drawn pending path is kept
 * alongside under the object's lock.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RouteOverlay extends BaseOverlay
{
	public Bitmap markerBitmap;
	public int borderColor;
	public boolean lowDetail;
	public Track primaryRoute;
	/**
	 * Holds the distance markers drawn in pass 2; only its marker list is ever replaced.
	 */
	public final Track sharedRoute;
	public Track secondaryRoute;
	public PolylineShape selectedMarker;
	public Paint labelPaint;
	/**
	 * RoutePath items drawn in pass 1. onMapChanged, its task and removeRoutes replace the whole
	 * list rather than editing it in place.
	 */
	public ArrayList overlayItems;
	public Paint fillPaint;
	public Paint haloPaint;
	public float markerOffsetX;
	public float markerOffsetY;
	public float labelOffsetY;
	public Paint dashedPaint;
	public Paint accentPaint;
	public boolean pathEffectsEnabled;
	public boolean scratchVisible;
	public ComposePathEffect routeEffect;
	/**
	 * Arrow effects for haloPaint and fillPaint, each keyed by (int)(scale * 10).
	 */
	public final SparseArray<ComposePathEffect> effectCache;
	public final SparseArray<ComposePathEffect> altEffectCache;
	public final float density;
	public Paint textPaint;
	public Paint textStrokePaint;
	public final RectF tmpBounds;
	/**
	 * Origin subtracted from points added to the pending path and added back while drawing it.
	 */
	public final float[] touchOffset;
	public Path pendingPath;
	/**
	 * Set once a delivered result has filled sharedRoute, so the next rebuild reuses those markers
	 * instead of computing them again.
	 */
	public boolean resultReady;
	public final float textSpacing;
	public final float labelMargin;
	public GeocodeTask activeTask;
	/**
	 * Zero-capacity list installed when no route is loaded.
	 */
	public final ArrayList emptyItems;
	public Paint strokePaint;
	public Paint casingPaint;
	public boolean labelsVisible;

	private void drawMarkers(Track track, Canvas canvas, int x, int y, float rotation, float lineScale)
	{
		canvas.save();
		// The canvas is scaled by 1/lineScale, so item offsets are multiplied by lineScale to land
		// on the map points while the bitmap and text keep their size.
		float inv = 1.0f / lineScale;
		canvas.scale(inv, inv);
		List markers = track.getMarkers();
		int count = markers.size();
		int zoom = zoomLevel;
		int step = 1;
		if (zoom > 13)
			step = 1;
		else if (zoom > 10)
			step = 5;
		else
			step = 10;
		// Above zoom 13 every marker is drawn, above 10 every fifth, otherwise every tenth,
		// starting at index step - 1: with step 5 that is indices 4, 9, 14.
		for (int i = step - 1; i < count; i += step)
		{
			MapOverlayItem item = (MapOverlayItem)markers.get(i);
			canvas.save();
			canvas.translate((item.x - x) * lineScale, (item.y - y) * lineScale);
			canvas.rotate(rotation);
			canvas.drawBitmap(markerBitmap, markerOffsetX, markerOffsetY, (Paint)null);
			// Centres the title horizontally on the point.
			float label = -labelPaint.measureText(item.getTitle()) / 2.0f;
			canvas.drawText(item.getTitle(), label, labelOffsetY, labelPaint);
			canvas.restore();
		}
		canvas.restore();
	}
	
	private void drawItems(Collection collection, Canvas canvas, int x, int y, float lineScale)
	{
		// Arrows need path effects on and low detail off.
		boolean arrowsEnabled = false;
		// n counts down once per route, hidden or not, so it equals 1 only on the last route of
		// the collection; that route never takes the dashed style below.
		int n = collection.size();
		if (!this.lowDetail && pathEffectsEnabled)
			arrowsEnabled = true;

		Iterator mapOverlays = collection.iterator();
		while (mapOverlays.hasNext())
		{
			RoutePath overlays = (RoutePath)mapOverlays.next();
			if (!overlays.track.isVisible())
			{
				n--;
				continue;
			}
			// n2 is the 1-based index among the route's visible segments and drives alternate
			// colouring.
			int n2 = 1;

			Iterator overlayItems = overlays.segments.iterator();
			while (overlayItems.hasNext())
			{
				RouteSegment overlay = (RouteSegment)overlayItems.next();
				if (!overlay.segment.isVisible())
					continue;

				// The paths are shared and kept in absolute coordinates. Each is shifted into view
				// here and shifted back after drawing, even when rejected, so the next frame
				// starts from the same place.
				overlay.path.offset(-x + overlay.offsetX, -y + overlay.offsetY);
				if (!canvas.quickReject(overlay.path, Canvas.EdgeType.BW))
				{
					int style = overlays.track.flags;
					// Low detail forces style 6, which, with arrows off, leads to either the
					// dashed branch or the plain branch.
					if (lowDetail)
						style = 6;
					if (style == 4)
					{
						int c3 = segmentColor(overlay, n2, Aplicacion.instance.config.trackColor);
						fillPaint.setColor(c3);
						canvas.drawPath(overlay.path, fillPaint);
						if (overlay.label != null)
						{
							overlay.path.computeBounds(tmpBounds, false);
							RectF bounds = tmpBounds;
							float hx = bounds.left - bounds.right;
							float hy = bounds.top - bounds.bottom;
							float hw = (float)Math.sqrt(hx * hx + hy * hy);
							// The label starts half the bounds' diagonal minus labelMargin along
							// the path, but at least 10: bounds of 300 by 400 give 250 -
							// labelMargin.
							float d = Math.max(hw / 2.0f - labelMargin, 10.0f);
							// The border text is drawn first so the fill text sits on top of it.
							canvas.drawTextOnPath(overlay.label, overlay.path, d, textSpacing / lineScale, textBorderPaint);
							canvas.drawTextOnPath(overlay.label, overlay.path, d, textSpacing / lineScale, textFillPaint);
						}
					}
					else if (style == 5)
					{
						fillPaint.setColor(overlay.color);
						canvas.drawPath(overlay.path, fillPaint);
					}
					else if (style != 0 && style != 6)
					{
						// Any other non-zero style draws the black casing first, then the segment
						// colour over it.
						accentPaint.setColor(overlay.color);
						canvas.drawPath(overlay.path, strokePaint);
						canvas.drawPath(overlay.path, accentPaint);
					}
					else if (n != 1 && overlays.track.flags != 6)
					{
						dashedPaint.setColor(segmentColor(overlay, n2, Aplicacion.instance.config.routeColor));
						canvas.drawPath(overlay.path, casingPaint);
						canvas.drawPath(overlay.path, dashedPaint);
					}
					else if (arrowsEnabled)
					{
						fillPaint.setColor(segmentColor(overlay, n2, Aplicacion.instance.config.trackColor));
						canvas.drawPath(overlay.path, fillPaint);
					}
					else
					{
						canvas.drawPath(overlay.path, strokePaint);
						// -256 is opaque yellow, marking the selected segment.
						accentPaint.setColor(overlay.segment == selectedMarker ? -256 : borderColor);
						canvas.drawPath(overlay.path, accentPaint);
					}
				}
				overlay.path.offset(x - overlay.offsetX, y - overlay.offsetY);
				n2++;
			}
			
			if (arrowsEnabled)
			{
				// The halo is drawn after all the route's segments, using haloPaint with its arrow
				// effect.
				RouteSegment haloSource = overlays.halo;
				if (overlays.halo != null)
				{
					haloSource.path.offset(-x + haloSource.offsetX, -y + haloSource.offsetY);
					if (!canvas.quickReject(overlays.halo.path, Canvas.EdgeType.BW))
					{
						canvas.drawPath(overlays.halo.path, haloPaint);
					}
					haloSource = overlays.halo;
					haloSource.path.offset(x - haloSource.offsetX, y - haloSource.offsetY);
				}
			}
			n--;
		}
	}
	
	// the selected segment is highlighted in yellow; default-coloured segments may alternate colours
	private int segmentColor(RouteSegment overlay, int n, int n2)
	{
		if (overlay.segment == selectedMarker)
			return -256;
		// Only segments in the default track colour are recoloured. With alternation on, even
		// indices (2, 4, ...) get the alternate colour and odd ones get the fallback n2.
		int c = overlay.color;
		AppConfig config = Aplicacion.instance.config;
		if (c != config.trackColor)
			return c;
		return config.alternateSegmentColors && n % 2 != 1 ? config.alternateSegmentColor : n2;
	}
	
	// path effects are cached per zoom scale
	private void applyPathEffect(SparseArray cache, Paint paint, float f)
	{
		// Scales within the same tenth share an entry: 1.25 and 1.29 both give key 12. Keys ignore
		// f, which is why each paint has its own cache.
		int key = (int)(scale * 10.0f);
		ComposePathEffect cached = (ComposePathEffect)cache.get(key);
		if (cached != null)
		{
			paint.setPathEffect(cached);
			return;
		}
		// f shrinks the arrow spacing: with density 2 and scale 1 the spacing is 32 for f 0 and 20
		// for f 3.
		PathDashPathEffect pathDash = new PathDashPathEffect(buildArrowPath(new Path(), scale, f), (16.0f - f * 2.0f) * density / scale, 0.0f, PathDashPathEffect.Style.ROTATE);
		CornerPathEffect corner = new CornerPathEffect(Aplicacion.instance.config.velocity * 5.0f / scale);
		cached = new ComposePathEffect(pathDash, corner);
		cache.put(key, cached);
		paint.setPathEffect(cached);
	}

	/**
	 * Static accessors used by the anonymous task in onMapChanged.
	 */
	public static boolean getScratchVisible(RouteOverlay overlay)
	{
		return overlay.scratchVisible;
	}

	public static Track getSharedRoute(RouteOverlay overlay)
	{
		return overlay.sharedRoute;
	}

	public static void setOverlayItems(RouteOverlay overlay, ArrayList items)
	{
		overlay.overlayItems = items;
	}

	public static void setResultReady(RouteOverlay overlay, boolean ready)
	{
		overlay.resultReady = ready;
	}

	public static void addRouteItems(RouteOverlay overlay, Track track, ArrayList items, boolean flag)
	{
		overlay.appendRouteItems(track, items, flag);
	}
	
	public final synchronized void drawPendingPath(Canvas canvas, int x, int y, float lineScale)
	{
		if (pendingPath == null)
			return;
		// Synchronized with the start, extend and clear methods, so the path cannot change
		// mid-draw. It is shifted into view and then restored, like the route paths.
		pendingPath.offset(-x + touchOffset[0], -y + touchOffset[1]);
		if (!canvas.quickReject(pendingPath, Canvas.EdgeType.BW))
		{
			canvas.drawPath(pendingPath, strokePaint);
			accentPaint.setColor(Aplicacion.instance.config.trackColor);
			canvas.drawPath(pendingPath, accentPaint);
		}
		Path path = pendingPath;
		float[] offset = touchOffset;
		path.offset(x - offset[0], y - offset[1]);
	}
	
	public void clearRoutes()
	{
		primaryRoute = null;
		secondaryRoute = null;
		// overlayItems is left as is, so the old lines stay drawn until onMapChanged rebuilds.
		routes.clear();
		resetScratch();
	}
	
	public void clearCaches()
	{
		StyleOneRouteBuilder.evict(null);
		StyleTwoRouteBuilder.evict(null);
		StyleThreeRouteBuilder.evict(null);
		DefaultRouteBuilder.evict(null);
	}

	public void resetScratch()
	{
		// An empty marker list plus resultReady false make the next rebuild compute the distance
		// markers afresh.
		sharedRoute.setMarkers(new ArrayList());
		resultReady = false;
	}
	
	public void removeRoutes(Track... tracks)
	{
		// Filters a copy and swaps it in, so a list that drawItems may be walking is never changed
		// in place.
		ArrayList list = new ArrayList(overlayItems);
		Iterator iterator = list.iterator();
		while (iterator.hasNext())
		{
			RoutePath overlay = (RoutePath)iterator.next();
			Track[] trackArray = tracks;
			int n = tracks.length;
			for (int n2 = 0; n2 < n; ++n2)
			{
				Track route = trackArray[n2];
				if (route == overlay.track)
				{
					iterator.remove();
					// Uses the same flags-to-builder mapping as appendRouteItems: 1, 2, 3, else
					// the default builder.
					int n3 = route.flags;
					if (n3 != 1)
					{
						if (n3 != 2)
						{
							if (n3 != 3)
							{
								DefaultRouteBuilder.evict(route);
							}
							else
							{
								StyleThreeRouteBuilder.evict(route);
							}
						}
						else
						{
							StyleTwoRouteBuilder.evict(route);
						}
					}
					else
					{
						StyleOneRouteBuilder.evict(route);
					}
				}
			}
		}
		overlayItems = list;
		// Removes every occurrence of each given track.
		routes.removeAll(java.util.Arrays.asList(tracks));
	}

	/**
	 * Routes loaded for following, drawn besides the primary and secondary routes.
	 */
	public final ArrayList<Track> routes = new ArrayList<>();
	public boolean showSlopes;
	public boolean enabled;
	/** The routes' waypoints are not drawn (nav_hide_wpt); their lines still are. */
	public boolean waypointsHidden;

	public synchronized void addRoute(Track track)
	{
		// Ignores null and tracks already present; nothing is rebuilt until onMapChanged runs.
		if (track != null && !routes.contains(track))
			routes.add(track);
	}

	public boolean isShowSlopes()
	{
		return showSlopes;
	}

	public void setShowSlopes(boolean showSlopes)
	{
		this.showSlopes = showSlopes;
	}

	/**
	 * Rebuilds the drawing of the routes and their waypoints for the map shown now.
	 */
	public void refreshWaypoints()
	{
		onMapChanged(null, -1);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isReady()
	{
		return ready;
	}

	public void start()
	{
		enabled = true;
		refreshWaypoints();
	}

	public void stop()
	{
		enabled = false;
	}
	
	public void setLabelsVisible(boolean b)
	{
		labelsVisible = b;
	}
	
	public void setBorderColor(int color)
	{
		borderColor = color;
		// Also applied to accentPaint at once.
		accentPaint.setColor(color);
	}
	
	public void setLowDetail(boolean b)
	{
		lowDetail = b;
	}
	
	public void setScratchVisible(boolean b)
	{
		scratchVisible = b;
	}
	
	public int comparePriority(MapContext mapContext)
	{
		return getPriority() - mapContext.getPriority();
	}
	
	@Override
	public void updateColors()
	{
		super.updateColors();
		Paint paint = textPaint;
		AppConfig config = Aplicacion.instance.config;
		int n;
		// -1 is opaque white.
		if (config.xRequired)
			n = -1;
		else
			n = config.textColor;
		paint.setColor(n);
	}
	
	@Override
	public void applyPreferences()
	{
		super.applyPreferences();
		updateColors();
		// Widths are divided by scale, and the black casings are 1.6 times their line. A line
		// width of 5 at scale 1 gives 5 and an 8-wide casing, leaving a 1.5-pixel rim on each side
		// once the line is drawn over it.
		fillPaint.setStrokeWidth(Aplicacion.instance.config.lineWidth / scale);
		haloPaint.setColor(-16777216);
		haloPaint.setStrokeWidth(Aplicacion.instance.config.lineWidth / scale);
		accentPaint.setStrokeWidth(Aplicacion.instance.config.lineWidth / scale);
		strokePaint.setStrokeWidth(Aplicacion.instance.config.lineWidth * 1.6f / scale);
		strokePaint.setColor(-16777216);
		casingPaint.setStrokeWidth(Aplicacion.instance.config.routeLineWidth * 1.6f / scale);
		casingPaint.setColor(-16777216);
		dashedPaint.setStrokeWidth(Aplicacion.instance.config.routeLineWidth / scale);
		textPaint.setTextSize(Aplicacion.instance.config.velocity * 10.0f);
		textStrokePaint.setTextSize(Aplicacion.instance.config.velocity * 10.0f);
		textStrokePaint.setColor(StringUtil.contrastColor(colorSource.getColor()));
		textStrokePaint.setStyle(Paint.Style.STROKE);
		textStrokePaint.setStrokeWidth(Aplicacion.instance.config.velocity * 2.0f);

		// The path_effect preference, true by default, chooses between the dash-and-corner effect
		// and a solid dashedPaint. pathEffectsEnabled also gates the arrows in drawItems.
		boolean enabled = PreferencesHelper.getPreferences(Aplicacion.instance.config.profileName).getBoolean("path_effect", true);
		pathEffectsEnabled = enabled;
		ComposePathEffect pathEffect = null;
		if (enabled)
		{
			pathEffect = routeEffect;
		}
		dashedPaint.setPathEffect(pathEffect);

		applyPathEffect(effectCache, haloPaint, 0.0f);
		applyPathEffect(altEffectCache, fillPaint, 3.0f);
		clearCaches();
	}

	public void setSelectedMarker(PolylineShape t)
	{
		selectedMarker = t;
	}

	/** Highlights segment (null: none); pointIndex, the point picked in it, is not drawn here. */
	public void select(PolylineShape segment, int pointIndex)
	{
		setSelectedMarker(segment);
	}

	@Override
	public void init()
	{
		super.init();
		// Priority 235 feeds getPriority and so the ordering in comparePriority.
		priority = 235;
		scale = 1.0f;
		Resources resources = Aplicacion.instance.getResources();
		markerBitmap = BitmapFactory.decodeResource(resources, com.obdera.oruxmapsbeta.R.drawable.wpts_km);
		// Flag 1 is Paint.ANTI_ALIAS_FLAG.
		labelPaint = new Paint(1);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		labelPaint.setColor(-16777216);
		labelPaint.setTextSize(textSize);
		fillPaint = new StrokePaint();
		haloPaint = new StrokePaint();
		dashedPaint = new StrokePaint();
		accentPaint = new StrokePaint();
		strokePaint = new StrokePaint();
		casingPaint = new StrokePaint();
		float strokeRadius = Aplicacion.instance.config.velocity * 5.0f;
		CornerPathEffect cornerEffect = new CornerPathEffect(strokeRadius);
		float velocity = Aplicacion.instance.config.velocity;
		// On 6v, off v, on 2v, off v, with phase v: for v = 2 that is 12, 2, 4, 2.
		float[] dashPattern = new float[] { 6.0f * velocity, velocity, 2.0f * velocity, velocity };
		DashPathEffect dashEffect = new DashPathEffect(dashPattern, velocity);
		ComposePathEffect composePathEffect = new ComposePathEffect(dashEffect, cornerEffect);
		routeEffect = composePathEffect;
		dashedPaint.setPathEffect(composePathEffect);
		// The casing, stroke and accent paints share the corner rounding of radius 5v but are not
		// dashed.
		strokePaint.setPathEffect(cornerEffect);
		casingPaint.setPathEffect(cornerEffect);
		accentPaint.setPathEffect(cornerEffect);
		// These offsets anchor the bitmap's bottom centre on the point, with labels 0.56 of the
		// bitmap height above it.
		markerOffsetX = -((float)markerBitmap.getWidth()) / 2.0f;
		float bitmapHeight = (float)markerBitmap.getHeight();
		markerOffsetY = -bitmapHeight;
		labelOffsetY = 0.56f * -bitmapHeight;
		textPaint = new Paint(1);
		textStrokePaint = new Paint(1);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	@Override
	public void collectItems(List list, MapContext.OverlayListener overlayListener)
	{
		// Only the primary route's markers are offered, and only while labels are visible.
		if (!labelsVisible)
			return;
		Track track = primaryRoute;
		if (track != null)
			track.collectMarkers(list, overlayListener);
	}
	
	@Override
	public void onMapChanged(MapSource mapSource, int num)
	{
		// A null map means "the map shown now": the current coefficients are kept.
		if (mapSource != null || num >= 0)
			super.onMapChanged(mapSource, num);
		if (coefficientProvider == null)
			return;
		// With no route at all, any running task is cancelled and the empty list is installed at
		// once; ready is left as it was.
		if (primaryRoute == null && secondaryRoute == null && routes.isEmpty())
		{
			if (activeTask != null)
				activeTask.cancel();
			overlayItems = emptyItems;
			Aplicacion.instance.progressNotifier.post(new AppEvent(0));
			return;
		}
		// Routes and marker lists are captured now, so later changes to these fields do not affect
		// this task.
		final ArrayList<Track> loadedRoutes = new ArrayList<>(this.routes);
		Track secondaryRoute = this.secondaryRoute;
		List secondaryList = secondaryRoute != null ? secondaryRoute.getMarkers() : null;
		Track primaryRoute = this.primaryRoute;
		List primaryMarkers = primaryRoute != null ? primaryRoute.getMarkers() : null;

		// drawLayer draws nothing from here until deliver sets ready again.
		ready = false;
		GeocodeTask geocodeTask = activeTask;
		if (geocodeTask != null)
			geocodeTask.cancel();

		ArrayList items = new ArrayList();
		Track shared = sharedRoute;
		CoefficientProvider provider = coefficientProvider;
		boolean hadResult = resultReady;
		GeocodeTask task = activeTask = new GeocodeTask()
		{
			@Override
			public void run()
			{
				int[] bounds = new int[2];
				if (primaryRoute != null)
				{
					RouteOverlay.addRouteItems(RouteOverlay.this, primaryRoute, items, true);
				}
				// cancelled is checked between phases, so a superseded task stops early.
				if (cancelled)
					return;
				if (secondaryRoute != null)
				{
					RouteOverlay.addRouteItems(RouteOverlay.this, secondaryRoute, items, true);
				}
				for (Track loaded : loadedRoutes)
				{
					// A loaded route equal to the primary or secondary one is skipped, since it
					// was already added.
					if (loaded != primaryRoute && loaded != secondaryRoute)
					{
						RouteOverlay.addRouteItems(RouteOverlay.this, loaded, items, true);
						for (MapOverlayItem item : loaded.getMarkers())
							item.updateBounds(provider, bounds);
					}
				}
				if (cancelled)
					return;
				if (secondaryList != null)
				{
					Iterator secondaryIterator = secondaryList.iterator();
					while (secondaryIterator.hasNext())
					{
						MapOverlayItem item = (MapOverlayItem)secondaryIterator.next();
						item.updateBounds(provider, bounds);
					}
				}
				if (primaryMarkers != null)
				{
					Iterator primaryIterator = primaryMarkers.iterator();
					while (primaryIterator.hasNext())
					{
						MapOverlayItem item = (MapOverlayItem)primaryIterator.next();
						item.updateBounds(provider, bounds);
					}
				}
				if (cancelled)
					return;
				// When scratch markers are hidden or there is no primary route, the current shared
				// track passes through unchanged.
				Track scratch = shared;
				if (RouteOverlay.getScratchVisible(RouteOverlay.this) && primaryRoute != null)
				{
					// A stored result is reused; otherwise distance markers are built from the
					// primary route.
					if (hadResult)
					{
						scratch = shared;
					}
					else
					{
						scratch = TrackImporter.buildDistanceMarkers(primaryRoute);
					}
					Iterator markerIterator = scratch.getMarkers().iterator();
					while (markerIterator.hasNext())
					{
						MapOverlayItem item = (MapOverlayItem)markerIterator.next();
						item.updateBounds(provider, bounds);
					}
				}
				if (cancelled)
					return;
				Track resultTrack = scratch;
				Aplicacion.instance.runOnMainThread(() -> deliver(items, resultTrack));
			}
			
			public final void deliver(ArrayList arrayList, Track t)
			{
				// Checked again because cancel may arrive after the task has posted deliver.
				if (cancelled)
					return;
				RouteOverlay.this.animated = Aplicacion.instance.config.showWaypointNames;
				RouteOverlay.setOverlayItems(RouteOverlay.this, arrayList);
				RouteOverlay.getSharedRoute(RouteOverlay.this).setMarkers(t.getMarkers());
				RouteOverlay.setResultReady(RouteOverlay.this, true);
				RouteOverlay.this.ready = true;
				Aplicacion.instance.progressNotifier.post(new AppEvent(0));
			}
		};
		executor.submit(task);
	}
	
	@Override
	public void drawLayer(Canvas canvas, int pass, int x, int y, int width, int height, float rotation, float lineScale)
	{
		if (!ready)
			return;
		long start = System.currentTimeMillis();
		if (pass != 1)
		{
			if (pass == 2)
			{
				// Distance markers are drawn only above zoom 7; waypoints are skipped entirely
				// while waypointsHidden is set.
				if (scratchVisible && zoomLevel > 7)
				{
					drawMarkers(sharedRoute, canvas, x, y, rotation, lineScale);
				}
				Track primary = primaryRoute;
				if (primary != null && !waypointsHidden)
				{
					drawWaypoints(primary.getMarkers(), canvas, x, y, rotation, lineScale);
				}
				Track secondary = secondaryRoute;
				if (secondary != null && !waypointsHidden)
				{
					drawWaypoints(secondary.getMarkers(), canvas, x, y, rotation, lineScale);
				}
				// Walks a copy of routes, so a concurrent addRoute does not change the list being
				// walked.
				for (Track loaded : new ArrayList<>(routes))
				{
					if (loaded != primary && loaded != secondary && !waypointsHidden)
						drawWaypoints(loaded.getMarkers(), canvas, x, y, rotation, lineScale);
				}
			}
			
		}
		else
		{
			drawItems(overlayItems, canvas, x, y, lineScale);
			drawPendingPath(canvas, x, y, lineScale);
		}

		long elapsed = System.currentTimeMillis() - start;
		// A pass slower than 120 ms clears animated until the next deliver restores it from the
		// config.
		if (elapsed > 120L)
			animated = false;
	}
	
	public RouteOverlay()
	{
		density = Aplicacion.instance.config.velocity;
		effectCache = new SparseArray();
		altEffectCache = new SparseArray();
		tmpBounds = new RectF();
		touchOffset = new float[] { 0.0f, 0.0f };
		overlayItems = new ArrayList();
		emptyItems = new ArrayList(0);
		sharedRoute = new Track();
		scratchVisible = true;
		// With velocity 2.7, textSpacing is 16.
		textSpacing = 16.0f * Aplicacion.instance.config.velocity / 2.7f;
		labelMargin = 40.0f * Aplicacion.instance.config.velocity;
	}

	public Track getPrimaryRoute()
	{
		return primaryRoute;
	}

	public synchronized void extendPendingPath(int x, int y)
	{
		// No-op until setRoutes has created pendingPath; points are stored relative to
		// touchOffset.
		if (pendingPath == null)
			return;
		Path path = pendingPath;
		float[] offset = touchOffset;
		path.lineTo(x - offset[0], y - offset[1]);
	}
	
	public synchronized void startPendingPath(int x, int y)
	{
		Path path = pendingPath;
		if (path == null)
			return;
		// Reset followed by moveTo starts a new stroke and discards earlier points.
		path.reset();
		Path p = pendingPath;
		float[] off = touchOffset;
		p.moveTo(x - off[0], y - off[1]);
	}
	
	public synchronized void clearPendingPath()
	{
		Path path = pendingPath;
		if (path == null)
			return;
		path.reset();
	}

	public synchronized void setRoutes(Track primary, Track secondary)
	{
		primaryRoute = primary;
		secondaryRoute = secondary;
		// Each call replaces pendingPath with a new empty Path and clears the distance markers.
		pendingPath = new Path();
		resetScratch();
	}
	
	public final void appendRouteItems(Track track, ArrayList items, boolean flag)
	{
		RoutePath routePath;
		int type = track.flags;
		if (type != 1)
		{
			if (type != 2)
			{
				if (type != 3)
					routePath = DefaultRouteBuilder.build(track, coefficientProvider, flag);
				else
					routePath = StyleThreeRouteBuilder.build(track, coefficientProvider, flag);
			}
			else
			{
				routePath = StyleTwoRouteBuilder.build(track, coefficientProvider, flag);
			}
		}
		else
		{
			routePath = StyleOneRouteBuilder.build(track, coefficientProvider, flag);
		}
		// Items keep call order, so routes added later are drawn over earlier ones.
		items.add(routePath);
	}
	
	@Override
	public int compareTo(Object object)
	{
		// Casts its argument, so a non-MapContext throws ClassCastException.
		return comparePriority((MapContext)object);
	}
	
	@Override
	public int getIconResource()
	{
		return com.obdera.oruxmapsbeta.R.drawable.bola_36;
	}
	
	@Override
	public int getPriority()
	{
		return priority;
	}
	
	@Override
	public void setZoomLevel(float zoomLevel, boolean animated)
	{
		super.setZoomLevel(zoomLevel, animated);
		// Widths are divided by the zoom argument: a line width of 6 at zoom 2 gives 3 and a
		// 4.8-wide casing.
		float strokeWidth = Aplicacion.instance.config.lineWidth / zoomLevel;
		fillPaint.setStrokeWidth(strokeWidth);
		haloPaint.setStrokeWidth(strokeWidth);
		accentPaint.setStrokeWidth(strokeWidth);
		strokePaint.setStrokeWidth(strokeWidth * 1.6f);
		casingPaint.setStrokeWidth(strokeWidth * 1.6f);
		dashedPaint.setStrokeWidth(Aplicacion.instance.config.routeLineWidth / zoomLevel);
		textFillPaint.setTextSize(Aplicacion.instance.config.velocity * 16.0f / zoomLevel);
		textBorderPaint.setTextSize(Aplicacion.instance.config.velocity * 16.0f / zoomLevel);
		textStrokePaint.setStrokeWidth(Aplicacion.instance.config.velocity * 2.0f / zoomLevel);
		textPaint.setTextSize(Aplicacion.instance.config.velocity * 10.0f / zoomLevel);
		textStrokePaint.setTextSize(Aplicacion.instance.config.velocity * 10.0f / zoomLevel);
		// Arrow effects are keyed by the scale field, not by the zoomLevel argument.
		applyPathEffect(effectCache, haloPaint, 0.0f);
		applyPathEffect(altEffectCache, fillPaint, 3.0f);
	}
}
