/*
 * Checks the statistics and geometry that Track, PolylineShape, TrackStorage and SlopeSegmenter
 * derive from points. Segment and track totals are computed after TrackStorage.attach, and the
 * test traces them point by point. Other tests cover merging with deletion in the track database,
 * bounds and centre, slope detection and adjusting slope extremes, reading temperatures from the
 * heart table, tap hit-testing, and bounds isolation between copies. Distances are expressed in
 * STEP so that they follow the app's own GeoUtils.distance.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.daos.TrackDBAdapter;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The statistics of a track: distance, climbs with the noise threshold, stopped time, speeds, slopes. */
@RunWith(RobolectricTestRunner.class)
public class TrackStorageTest {

	private static final long T = 1_700_000_000_000L;
	/** Metres in 0.001 degrees of latitude on the app's sphere. */
	private static final double STEP = GeoUtils.distance(42.0, 0, 42.001, 0);

	/**
	 * TrackPoint takes longitude first, then latitude. Point i lies i × 0.001° north, so
	 * consecutive indices are one STEP apart and a repeated index means no movement.
	 */
	private static void add(PolylineShape seg, int i, float alt, long time) {
		seg.addPoint(new TrackPoint(-3.0, 42.0 + i * 0.001, alt, time), false);
	}

	@Test
	public void segmentAndTrackTotalsFollowTheRules() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		Track track = new Track();
		PolylineShape a = track.getCurrentSegment();
		add(a, 0, 100, T);
		add(a, 1, 102, T + 60_000);     // +2: under the 3 m threshold, not a climb yet
		add(a, 2, 104, T + 120_000);    // +4 from 100: climb 4
		add(a, 3, 103, T + 180_000);    // -1: noise
		add(a, 4, 110, T + 240_000);    // +6 from 104: climb 10 in all
		add(a, 4, 110, T + 300_000);    // standing still for a minute: stopped time
		add(a, 5, 100, T + 310_000);    // -10: descent 10, fastest step (111 m in 10 s)
		PolylineShape b = track.addNewSegment();
		add(b, 10, 120, T + 900_000);
		add(b, 11, 90, T + 960_000);    // descent 30
		// The totals below are read only after attach has computed them.
		TrackStorage.attach(track);

		// Indices 0,1,2,3,4,4,5 give five STEP moves; the repeated 4 adds no distance.
		assertEquals(5 * STEP, a.length, 1e-6);
		assertEquals(10, a.ascent, 1e-9);           // ascent
		assertEquals(10, a.descent, 1e-9);           // descent
		assertEquals(310_000L, a.duration);          // duration
		assertEquals(60_000L, a.maxTime);           // stopped
		assertEquals(STEP / 10.0, a.maxSpeed, 1e-6);
		// 310 s in all, of which 60 s were stopped, so the moving speed divides by 250 s.
		assertEquals(5 * STEP / 310.0, a.averageSpeed, 1e-6);          // average speed
		assertEquals(5 * STEP / 250.0, a.averageMovingSpeed, 1e-6);    // moving speed
		assertEquals(110, a.maxAltitude, 1e-9);
		assertEquals(100, a.minAltitude, 1e-9);

		// a's five steps plus b's one; the jump from index 5 to 10 between segments is not
		// counted.
		assertEquals(6 * STEP, track.length, 1e-6);       // track length
		assertEquals(10, track.ascent, 1e-9);
		assertEquals(40, track.descent, 1e-9);
		// Sum of the segment durations, 310 s + 60 s, rather than end minus start (960 s).
		assertEquals(370_000L, track.duration);              // duration of both segments
		assertEquals(60_000L, track.stoppedTime);
		assertEquals(T, track.startTime);
		assertEquals(T + 960_000L, track.endTime);
		assertEquals(120, track.maxAltitude, 1e-9);
		assertEquals(90, track.minAltitude, 1e-9);
		// 6 STEP over 370 s minus the 60 s stopped, which is 310 s.
		assertEquals(6 * STEP / 310.0, track.totalTime, 1e-6);   // moving speed of the track
	}

	@Test
	public void mergingWithDeleteKeepsOnlyTheMergedTrack() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		ArrayList<Track> sources = new ArrayList<>();
		for (int k = 0; k < 2; k++) {
			Track t = new Track();
			t.getCurrentSegment().addPoint(new TrackPoint(-3.0, 42.0 + k * 0.01, 0, T + k * 60_000), false);
			t.getCurrentSegment().addPoint(new TrackPoint(-3.0, 42.005 + k * 0.01, 0, T + k * 60_000 + 30_000), false);
			TrackDbHelper.insertTrack(t);
			sources.add(t);
		}
		// Both sources are deleted after the merge, so loading their ids gives null, and the
		// merged track holds all 4 points in its first segment.
		Track merged = TrackDbHelper.createTrackFromPoints(sources, true, false, "both");
		assertEquals(4, TrackDbHelper.loadTrack(merged.trackId, true, false, false).getSegments().get(0).size());
		assertEquals(null, TrackDbHelper.loadTrack(sources.get(0).trackId, false, false, false));
		assertEquals(null, TrackDbHelper.loadTrack(sources.get(1).trackId, false, false, false));
	}

	@Test
	public void boundsAndCentreOfATrackEastOf90Degrees() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		Track track = new Track();
		track.getMarkers().add(new Waypoint(track, 0, 0, 139.9, 35.8, 0, null, 1, "", ""));
		track.getCurrentSegment().addPoint(new TrackPoint(139.7, 35.6, 0, T), false);
		track.getCurrentSegment().addPoint(new TrackPoint(139.8, 35.7, 0, T + 1000), false);
		// The points alone would centre on 35.65, 139.75; the expected 35.7, 139.8 shows that the
		// waypoint at 35.8, 139.9 widens the bounds.
		double[] centre = track.getCenter();
		assertEquals(35.7, centre[0], 1e-9);
		assertEquals(139.8, centre[1], 1e-9);
		assertTrue(track.containsPoint(139.75, 35.65));
	}

	@Test
	public void aSteadyClimbBetweenFlatsIsOneSlope() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		Track track = new Track();
		PolylineShape seg = track.getCurrentSegment();
		// 1 km flat, 1 km up 100 m, 1 km flat: points 0.0005 degrees (about 56 m) apart
		int n = (int) Math.round(3000 / (STEP / 2));
		for (int i = 0; i <= n; i++) {
			double d = i * STEP / 2;
			float alt = (float) (d < 1000 ? 500 : d < 2000 ? 500 + (d - 1000) * 0.1 : 600);
			seg.addPoint(new TrackPoint(-3.0, 42.0 + i * 0.0005, alt, T + i * 20_000L), false);
		}
		TrackStorage.attach(track);
		List<SlopeSegment> climbs = new ArrayList<>();
		// Only slopes not flagged skip count; the flat stretches must not produce any.
		for (Object o : SlopeSegmenter.splitSegments(track, 50, 500, 0.03f, true)) {
			if (!((SlopeSegment) o).skip) climbs.add((SlopeSegment) o);
		}
		assertEquals(1, climbs.size());
		SlopeSegment climb = climbs.get(0);
		assertEquals(0.10, climb.avgSlope, 0.02);
		assertEquals(1000, climb.distance, 150);
		assertEquals(1000, climb.dFromStartPoint, 150);
	}

	/**
	 * Start, lowest and highest point all begin at the same index and altitude; low and high then
	 * move the extremes to points at a distance d from the slope's start.
	 */
	private static SlopeSegment slope(int iSeg, int i, float alt, float altEnd, double from, double distance) {
		SlopeSegment s = new SlopeSegment();
		s.iSegStart = s.iSegMinAlt = s.iSegMaxAlt = iSeg;
		s.iStart = s.iMinAlt = s.iMaxAlt = i;
		s.altStart = s.altMin = s.altMax = alt;
		s.altEnd = altEnd;
		s.dFromStartPoint = from;
		s.distance = distance;
		return s;
	}

	private static void low(SlopeSegment s, int iSeg, int i, float alt, double d) {
		s.iSegMinAlt = iSeg;
		s.iMinAlt = i;
		s.altMin = alt;
		s.dToMinAltPoint = d;
	}

	private static void high(SlopeSegment s, int iSeg, int i, float alt, double d) {
		s.iSegMaxAlt = iSeg;
		s.iMaxAlt = i;
		s.altMax = alt;
		s.dToMaxAltPoint = d;
	}

	@Test
	public void aLowPointBeforeThePeakStaysInTheSlopeThatEndsAtThePeak() {
		// 100 m: 100 m high, down to 90 at 40 m (point 2 of track segment 1), up to 150 at 80 m, 120 at the end
		SlopeSegment a = slope(0, 0, 100, 120, 0, 100);
		low(a, 1, 2, 90, 40);
		high(a, 1, 6, 150, 80);
		SlopeSegment b = slope(1, 10, 120, 110, 100, 100);
		low(b, 1, 12, 105, 20);
		high(b, 1, 14, 125, 40);
		// The low point at 40 m lies before the peak at 80 m, so a is cut to end at its peak
		// (distance 80) and keeps its minimum of 90, while b keeps its own minimum of 105.
		SlopeSegmenter.adjustExtremes(new ArrayList<>(Arrays.asList(a, b)));
		assertEquals(80, a.distance, 1e-9);
		assertEquals(90, a.altMin, 1e-9);
		assertEquals(105, b.altMin, 1e-9);
	}

	@Test
	public void aLowPointAfterThePeakMovesWithItsDistanceFromTheNewStart() {
		// 100 m: 100 m high, up to 150 at 60 m, down to 80 at 90 m, 95 at the end
		SlopeSegment a = slope(0, 0, 100, 95, 0, 100);
		high(a, 0, 6, 150, 60);
		low(a, 0, 9, 80, 90);
		SlopeSegment b = slope(0, 10, 95, 120, 100, 100);
		low(b, 0, 15, 90, 50);
		high(b, 0, 20, 120, 100);
		// b is moved back to start at a's peak at 60 m, giving 40 + 100 = 140 m. a's low point at
		// 90 m is below b's 90 m altitude, so b takes index 9 at 90 - 60 = 30 m from the new
		// start.
		SlopeSegmenter.adjustExtremes(new ArrayList<>(Arrays.asList(a, b)));
		assertEquals(140, b.distance, 1e-9);
		assertEquals(9, b.iMinAlt);
		assertEquals(30, b.dToMinAltPoint, 1e-9);
	}

	@Test
	public void temperaturesOfTheOldHeartTableAreKeptWhenTheTrackIsRead() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		Track track = new Track();
		for (int i = 0; i < 3; i++) add(track.getCurrentSegment(), i, 100, T + i * 1000L);
		TrackDBAdapter db = TrackDBAdapter.sharedInstance();
		long id = db.insertTrack(track);
		// a sensor that gave only the temperature: 20 °C stored in kelvin
		db.openDb();
		try {
			for (int i = 0; i < 3; i++) {
				ContentValues v = new ContentValues();
				v.put("hrtrack", id);
				v.put("hrbpm", 0);
				v.put("hrresp", 0);
				v.put("hrposi", 293.16f);
				v.put("hrdate", T + i * 1000L);
				v.put("hrspeed", 0);
				db.database.insert("heart", null, v);
			}
		} finally {
			db.closeDb();
		}

		Track read = db.getTrack(id, true, false, false);
		TrackPoint p = (TrackPoint) read.getSegments().get(0).getPoints().get(1);
		// 293.16 K stored in hrposi reads back as about 20 °C for the middle point.
		assertEquals(20f, ((SensorTrackPoint) p).getSensorValues()[SensorTrackPoint.TEMPERATURE], 0.01f);
	}

	@Test
	public void aTapBesideAStraightSegmentSelectsIt() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		Track track = new Track();
		for (int i = 0; i < 3; i++) add(track.getCurrentSegment(), i, 100, T + i * 1000L);
		// about 5 m east of the north-south line, outside its zero-width bounds
		List<MapOverlayItem> hits = new ArrayList<>();
		// All three points share longitude -3.0, so the segment's bounds have zero width. A tap
		// 0.00006° east at latitude 42 is about 5 m away and must still select it.
		track.collectMarkers(hits, new MapContext.OverlayListener(0, 0, 42.001, -2.99994, 1f, 0f, 1.0));
		assertEquals(1, hits.size());
	}

	@Test
	public void aPointAddedToACopyLeavesTheOriginalBounds() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		PolylineShape seg = new Track().getCurrentSegment();
		for (int i = 0; i < 3; i++) add(seg, i, 100, T + i * 1000L);
		// The bounds are cloned first so that the comparison is not made against the very array
		// that might change.
		double[] before = seg.computeBounds(false).clone();
		// The point is added only to the copy; the original's bounds must stay as they were.
		add(seg.copy(false), 50, 100, T + 50_000L);
		assertArrayEquals(before, seg.bounds, 0);
	}
}
