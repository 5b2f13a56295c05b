/*
 * Routes a track through a bound router service. connectToRouter binds the service, execute4 hands
 * computeRoute to an executor once it connects, and computeRoute simplifies each merged segment,
 * cuts it into chunks and routes each chunk with appendRouteSegment. An answer whose length is
 * close enough to the chunk's length is appended to a result track; otherwise a copy of that
 * chunk's original points is appended. The result is then cleaned, saved and delivered to the
 * callback on the main thread, and cancel stops this work at several checkpoints.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.brouter.GeoJson;
import com.obdera.oruxmaps.utilidades.trackutils.GpxReaderSAX;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RouteCalculator {
	/**
	 * Sum of the lengths of accepted router answers, added in appendRouteSegment and never reset
	 * in this class.
	 */
	public double routedDistance;
	/**
	 * Sum of the chunk distances whose answer was rejected and replaced by the original points.
	 */
	public double requestedDistance;

	/**
	 * Set by cancel; checked before the query is started, before each GPX answer is parsed and
	 * before the result is delivered.
	 */
	public boolean cancelled;

	public static void notifyResult(RouteProvider.RouteCallback callback, Track track) {
		BRouterClient.deliverToCallback(callback, track, null, 0);
	}

	public void cancel() {
		cancelled = true;
	}

	// For every marker of type 1003: removes the back-and-forth run of points mirrored around it
	// inside a segment, or the points repeated where one segment ends at the marker and the
	// next one starts. Each such marker is removed once a segment has been changed.
	public final void joinSplitSegments(Track track) {
		for (Iterator<MapOverlayItem> it = track.getMarkers().iterator(); it.hasNext(); ) {
			MapOverlayItem marker = it.next();
			if (marker.zoomLevel != 1003) {
				continue;
			}
			// no bound check: the loop ends by one of the breaks below
			for (int j = 0; ; j++) {
				List<TrackPoint> list = track.getSegments().get(j).getPointList();
				// An empty segment is skipped and the search moves on to the next one.
				if (list.isEmpty()) {
					continue;
				}
				// cs is an array copy of list, and both are replaced together whenever points are
				// cut.
				TrackPoint[] cs = list.toArray(new TrackPoint[0]);
				int size = cs.length;
				for (int i = 1; i < cs.length - 1; i++) {
					if (marker.latitude == cs[i].lat && marker.longitude == cs[i].lon) {
						// this marker coincides with a point of the segment
						int k = 0;
						int off = 0;
						// k grows while the points k steps before and after i match, so off ends
						// as the widest match. Example: points A B C B A with the marker at C
						// (i=2) give off=2.
						for (k = 0; k <= Math.min(i, cs.length - i - 1); k++) {
							if (cs[i-k].lat == cs[i+k].lat && cs[i-k].lon == cs[i+k].lon) {
								// points are the same
								off = k;
							} else {
								break;
							}
						}
						if (off > 0) {
							// found: remove these duplicate points
							int cut1st = i - off;
							List<TrackPoint> first = list.subList(0, cut1st);
							List<TrackPoint> second = list.subList(i + off, list.size());
							List<TrackPoint> joined = new ArrayList<>(first);
							joined.addAll(second);
							cs = joined.toArray(new TrackPoint[0]);
							list = joined;
							// Indices after the cut have shifted by 2*off, so the scan resumes
							// just past the join.
							i = cut1st;
						}
					}
				}
				if (size != list.size()) {
					// points were removed: store the shortened list and drop the marker
					track.getSegments().get(j).setPoints(list);
					it.remove();
					// The marker has been consumed, so later segments are not searched for it.
					break;
				}
				// now verify if the last point is the same of next segment
				if (j == track.getSegments().size() - 1) {
					break;
				}
				List<TrackPoint> oo = track.getSegments().get(j + 1).getPointList();
				if (cs[cs.length - 1].lat == marker.latitude && cs[cs.length - 1].lon == marker.longitude) {
					int m = list.size() - 1; // indexes of last points in first array
					int n = oo.size() - 1; // indexes of last points in 2nd array
					int off = 0;
					double distoff = 0;
					// Walks backward from the end of this segment and forward from the start of
					// the next, counting matching pairs in off and summing the distance fields of
					// the matched points of this segment.
					for (int k = 0; k <= n; k++) {
						if (k > m) {
							// end of array
							break;
						}
						TrackPoint d0 = list.get(m - k);
						TrackPoint d1 = oo.get(k);
						if (d0.lon == d1.lon && d0.lat == d1.lat) {
							off ++;
							distoff += d0.distance;
						} else {
							break;
						}
					}
					// Needs more than the shared marker point to match, over a total distance
					// under 500. Example: this segment ends P X Y M and the next starts M Y X Z;
					// off=3, so the first keeps ...P X and the second keeps X Z, and both meet at
					// X.
					if (off > 1 && distoff < 500) {
						List<TrackPoint> listJoinedA = list.subList(0, list.size() - off + 1);
						List<TrackPoint> listJoinedB = oo.subList(off - 1, oo.size());
						track.getSegments().get(j).setPoints(new ArrayList<>(listJoinedA));
						track.getSegments().get(j + 1).setPoints(new ArrayList<>(listJoinedB));
						it.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs when the service connects: if the run is already cancelled, it unbinds and stops;
	 * otherwise it wraps the binder and passes computeRoute to Aplicacion.instance.mainExecutor.
	 */
	public final void execute4(ServiceConnection conn, IBinder binder, Track track, RouteProvider.RouteCallback callback, double eleTolerance, String... engineOpts) {
		if (cancelled) {
			Aplicacion.instance.unbindService(conn);
			return;
		}
	    IRouterService brouterService = IRouterService.Proxy.fromBinder(binder);
		Aplicacion.instance.mainExecutor.execute(()-> computeRoute(engineOpts, track, brouterService, eleTolerance, conn, callback));
	}

	public double getRoutedDistance() {
		return routedDistance;
	}

	public double getRequestedDistance() {
		return requestedDistance;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * engineOpts needs at least two entries: index 1 is always sent as "v", and also as "profile"
	 * when index 0 is null; a non-null index 0 is sent as "fast" instead.
	 */
	public final void computeRoute(String[] engineOpts, Track track, IRouterService brouterService, double eleTolerance, ServiceConnection conn, RouteProvider.RouteCallback callback) {
		Bundle extras = new Bundle();
		extras.putInt("timode", 6);
		extras.putString("trackFormat", "gpx");
		extras.putInt("engineMode", 0);
		extras.putString("v", engineOpts[1]);
		if (engineOpts[0] != null) {
			extras.putString("fast", engineOpts[0]);
		} else {
			extras.putString("profile", engineOpts[1]);
		}
		extras.putString("turnInstructionFormat", "locus");
		Track result = new Track();
		// Each merged segment goes through PathSimplifier with the argument 40, on coordinates
		// that CoordinateAccessor scales by 1e6.
		List<PolylineShape> hidedShapes = track.getMergedSegments(true);
		List<PolylineShape> shapes = new ArrayList<>();
		for (PolylineShape shapeToMappify : hidedShapes) {
			TrackPoint[] pts = (TrackPoint[]) shapeToMappify.getPointList().toArray(new TrackPoint[0]);
			PathSimplifier ls = new PathSimplifier(new TrackPoint[0], new CoordinateAccessor());
			TrackPoint[] simp = ls.simplify(pts, 40, true);
			// The new shapes belong to result, and setPointsWithLength fills in the length that
			// the chunk size below depends on.
			PolylineShape shape = new PolylineShape(result);
			shape.setPointsWithLength(new ArrayList<>(Arrays.asList(simp)));
			shapes.add(shape);
		}
		for (int j = 0; j < shapes.size(); j++) {
			PolylineShape shape = shapes.get(j);
			List<TrackPoint> points = shape.getPointList();
			int size = points.size();
			if (size < 2) {
				continue;
			}
			// Only every divisor-th point is sent. Example: 1700 points give a divisor of 3, while
			// any shape under 1000 points keeps every point.
			int divisor = size / 500;
			if (divisor == 0) {
				divisor = 1;
			}
			int maxi = size - 1;
			// Chunks are 1000 long times the number of whole 10000 units in the shape's length, or
			// 1000 for shorter shapes. Example: a length of 35000 gives dist 3 and chunks of 3000.
			int dist = (int) (shape.length / 10000.);
			double chunkdist = 1000.;
			if (dist > 0) {
				chunkdist *= dist;
			}
			double accDist = 0;
			ArrayList<TrackPoint> tPoints = new ArrayList<>();
			TrackPoint padded = points.get(0);
			// Time is zeroed in place on the shape's own points before they are sent.
			padded.time = 0L;
			tPoints.add(padded);
			accDist = padded.distance;
			for (int i = 1; i <= maxi; ++i) {
				TrackPoint b = points.get(i);
				b.time = 0L;
				if (i % divisor == 0) {
					tPoints.add(b);
				}
				// A chunk closes once the accumulated distance passes chunkdist, or at the last
				// point. Its end point is added even when the divisor skipped it, and it starts
				// the next chunk so consecutive chunks connect.
				if (accDist > chunkdist || i == maxi) {
					if (i % divisor != 0) {
						tPoints.add(b);
					}
					appendRouteSegment(result, tPoints, extras, brouterService, accDist, eleTolerance, shape);
					tPoints = new ArrayList<>();
					tPoints.add(b);
					accDist = b.distance;
				} else {
					accDist += b.distance;
				}
			}
		}
		// Empty segments are dropped before joinSplitSegments runs, then the result is saved.
		result.removeEmptySegments();
		joinSplitSegments(result);
		result.save();
		result.setSimplifiedPoints(null);
		// The service is unbound before the cancel check, so it is released even when no result is
		// delivered.
		Aplicacion.instance.unbindService(conn);
		if (cancelled) {
			return;
		}
		Aplicacion.instance.runOnMainThread(()-> {
			notifyResult(callback, result);
		});
	}

	/**
	 * The anonymous connection passes itself to execute4 so that it can be unbound later; if
	 * bindService returns false, the callback gets a null track right away.
	 */
	public void connectToRouter(Track track, RouteProvider.RouteCallback callback, double eleTolerance, String... engineOpts) {
	    ServiceConnection conn = new ServiceConnection() {
	      @Override
	      public void onServiceConnected(ComponentName className, IBinder binder) {
	          execute4(this, binder, track, callback, eleTolerance, engineOpts);
	      }
	      @Override
	      public void onServiceDisconnected(ComponentName className) {
	      }
	    };
	    Intent serviceIntent = new Intent();
	    serviceIntent.setClassName(BRouterClient.getRouterPackage(), BRouterClient.getRouterServiceClass());
	    boolean res = Aplicacion.instance.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
	    if (!res) {
	    	BRouterClient.deliverToCallback(callback, null, null, 0);
		}
	}

	/**
	 * Gives PathSimplifier the longitude as x and the latitude as y, both multiplied by 1e6; getX
	 * and getY cast to TrackPoint, so any other type throws ClassCastException.
	 */
	public class CoordinateAccessor implements PointProjection {
		public double scaledX(TrackPoint p) {
			return p.lon * 1e6;
		}

		public double scaledY(TrackPoint p) {
			return p.lat * 1e6;
		}

		@Override
		public double getX(Object o) {
			return scaledX((TrackPoint) o);
		}

		@Override
		public double getY(Object o) {
			return scaledY((TrackPoint) o);
		}
	}

	/**
	 * Routes one chunk: it thins the chunk's points, queries the service twice with the same
	 * waypoints (GPX, then JSON), and appends either the parsed answer or a copy of the chunk's
	 * original points to result.
	 */
	public final void appendRouteSegment(Track result, ArrayList<TrackPoint> listPoints, Bundle extras,
	                                 IRouterService brouterService,
	                                 double segDist, double eleTolerance, PolylineShape shapeToMappify) {

		// Build simplified point array, keeping a point after every 150 of accumulated distance
		int szl = listPoints.size();
		ArrayList<TrackPoint> pointsSimp = new ArrayList<>();

		{
			double accDis = 0;
			TrackPoint first = listPoints.get(0);
			pointsSimp.add(first);
			accDis = first.distance;
			for (int i = 1; i < szl; i++) {
				TrackPoint current = listPoints.get(i);
				// Example: first distance 100, then 80 and 60. At 100 the second point is skipped
				// and accDis becomes 180, then the third point is kept and accDis restarts at 60.
				if (accDis > 150) {
					pointsSimp.add(current);
					accDis = current.distance;
				} else {
					accDis += current.distance;
				}
			}
			// The last point is always appended, so it can appear twice if the loop already kept
			// it.
			pointsSimp.add(listPoints.get(listPoints.size() - 1));
		}

		int sz = pointsSimp.size();
		double[] argLats = new double[sz];
		double[] argLons = new double[sz];
		for (int i = 0; i < sz; i++) {
			GeoPoint sp = pointsSimp.get(i);
			argLats[i] = sp.latitude;
			argLons[i] = sp.longitude;
		}

		// The same extras object is reused for every chunk, so the previous chunk's arrays and
		// format are replaced here.
		extras.remove("lats");
		extras.remove("lons");
		extras.remove("trackFormat");
	    extras.putDoubleArray("lats", argLats);
	    extras.putDoubleArray("lons", argLons);

	    // The previous call ends with the JSON format set, so GPX is restored before the first
	    // query.
	    extras.putString("trackFormat", "gpx");

		Track result2 = null;
		Track track = result;
		try {
			// Query GPX for waypoint/segment parsing
		    String brouterResult = brouterService.queryRoute(extras);

			// Query GeoJSON
			extras.putString("trackFormat", "json");
		    // Only the format changes between the two queries, so both answers describe the same
		    // waypoints.
		    String geoJsonResult = brouterService.queryRoute(extras);

			// Parse GPX for waypoints and segments
		    if (brouterResult != null && !cancelled) {
		        // Only the first parsed track is used, and it is named with the current date and
		        // time.
		        try (InputStream bais = new ByteArrayInputStream(brouterResult.getBytes(StandardCharsets.UTF_8))) {
		            ArrayList<Track> alt;
		            alt = new GpxReaderSAX().parseTrack("", bais);
		            result2 = alt.isEmpty() ? null : alt.get(0);
		            if (result2 != null) {
		                result2.setBaseName(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());

		                // Add the data of the GeoJSON result
		                try {
		                    // Gson returns null for null input, and that case is checked below.
		                    GeoJson geoJson = new Gson().fromJson(geoJsonResult, GeoJson.class);
		                    if (geoJson != null) {
		                        BRouterClient.addSegmentsFromGeoJson(result2, geoJson);
		                    }
		                } catch (JsonSyntaxException ignored) {
		                    // JSON parse failed — continue with GPX-only data
		                }
		            }
		        }
		    }
		} catch (Exception ignored) {
		}
        // When the answer does not start where result currently ends, a copy of result's last
        // point is put at the front of its first segment so the segments connect.
        if (result2 != null) {
			TrackPoint lastPoint = track.getLastPoint();
			if (lastPoint != null) {
				GeoPoint firstServer = result2.getFirstPoint();
				if (firstServer != null && (firstServer.lat != lastPoint.lat || firstServer.lon != lastPoint.lon)) {
					TrackPoint bridge = new TrackPoint(lastPoint.lon, lastPoint.lat, lastPoint.altitude, lastPoint.time);
					result2.getSegments().get(0).getPointList().add(0, bridge);
				}
			}
			TrackProcessor.process(result2, true, true);
			result2.save();
		}
		// Accepts the answer if segDist and result2.length differ by less than eleTolerance
		// in relative terms. segDist > 0 avoids division by zero. Example: 2000 against 2100 gives
		// 0.05.
		if (result2 != null && segDist > 0 && Math.abs((segDist - result2.length) / segDist) < eleTolerance) {
			// OK segment is fine!
            ArrayList<PolylineShape> arr = new ArrayList<>(track.getSegments());
            // A new segment list is built and installed with setSegments instead of adding to the
            // current list.
            arr.addAll(result2.getSegments());
            track.setSegments(arr);
            track.getMarkers().addAll(result2.getMarkers());
            routedDistance += result2.length;
		} else {
			PolylineShape s = new PolylineShape(track); // dummy segment
			GeoPoint firstPoint = listPoints.get(0);
			GeoPoint lastPoint = listPoints.get(listPoints.size()-1);
			// in0 is the index of the chunk's first point in the original shape and in1 is one
			// past its last point, both matched by exact coordinates; the scan stops once both are
			// set.
			int in0 = -1, in1 = -1;
			try {
				List<TrackPoint> points = shapeToMappify.getPoints();
				for (int j = 0; j < points.size(); j++) {
					GeoPoint p = points.get(j);
					if (p.latitude == firstPoint.latitude && p.longitude == firstPoint.longitude) {
						in0 = j;
					}
					if (p.latitude == lastPoint.latitude && p.longitude == lastPoint.longitude) {
						in1 = j + 1;
					}
					if (in0 >= 0 && in1 >= 0) {
						break;
					}
				}
			} finally {
				// unlockRead runs in finally after getPoints, whatever the scan does.
				shapeToMappify.unlockRead();
			}
			// If either end is not found, or the last end comes before the first, the fallback
			// segment is empty.
			if (in0 < 0 || in1 <= in0) {
				s.setPoints(new ArrayList<>());
			} else {
                List<TrackPoint> toAdd = shapeToMappify.getPointList().subList(in0, in1);
				// Deep copy to avoid shared TrackPoint references between segments
				List<TrackPoint> points = new ArrayList<>(toAdd.size());
                for (TrackPoint p : toAdd) {
                    points.add(new TrackPoint(p.lon, p.lat, p.altitude, p.time));
                }
				s.setPointsWithLength(points);
			}

			// Add bridge point to fill gap between previous segment and this one
			TrackPoint prevLast = track.getLastPoint();
			if (prevLast != null) {
				GeoPoint firstPt = s.firstPoint();
				if (firstPt != null && (firstPt.lat != prevLast.lat || firstPt.lon != prevLast.lon)) {
					TrackPoint copy = new TrackPoint(prevLast.lon, prevLast.lat, prevLast.altitude, prevLast.time);
					s.getPointList().add(0, copy);
				}
			}

			ArrayList<PolylineShape> segments = new ArrayList<>(track.getSegments());
			segments.add(s);
			track.setSegments(segments);
			// The chunk's distance is counted as requested only on this fallback path.
			requestedDistance += segDist;
        }
	}
}
