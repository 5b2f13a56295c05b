/*
 * Turns a track's elevation profile into a list of slope segments. Each merged leg is walked point
 * by point using a moving-average altitude. It is cut into pieces just over a base length, and
 * each piece records its start, end, extremes, distances and average slope. The raw pieces then go
 * through adjustExtremes, which moves cut points to interior peaks and valleys. Next,
 * simplifySegments repeatedly joins neighbouring pairs and triples with matching slope, then
 * collapses short or shallow runs. Joins always fold the later segment into the earlier one, and a
 * segment flagged doNotJoin after a gap between legs is never folded into its predecessor;
 * distanceAfter reads the finished list.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SlopeSegmenter {


	/**
	 * Falls back to 500 and 0.03 when the preference keys are absent; the fixed 50 is the base
	 * piece length in splitSegments and, times three, the longest middle piece canJoinTriple
	 * accepts.
	 */
	public static List buildSegments(Track t) {
		// Calculo automáticamente Segmentos mayores a 500m con al menos 3% pendiente media
		SharedPreferences config = Prefs.getPreferences(Aplicacion.instance.config.prefsName);
		return splitSegments(t, 50, config.getFloat("min_dist_slp", 500), config.getFloat("min_slp_seg", 0.03f), true);
	}

	/**
	 * mergeNeighbourgs closes raw pieces and caps point spacing for smoothing, while minDist and
	 * minSlope only matter in the final simplify step. A track with fewer than two points yields
	 * an empty list that still passes harmlessly through the post-processing.
	 */
	public static List splitSegments(Track track, double mergeNeighbourgs, double minDist, float minSlope, boolean markAsSkipped) {
		List sgms = new ArrayList();

		if (track.size()>1){
			List<PolylineShape> path = track.getMergedSegments(false);
			boolean maxSegmentsDistanceExceeded=false;
			double dTotalFromStart=0;

			TrackPoint prev=null;
			for (int iMerges=0; iMerges<path.size(); iMerges++){
				PolylineShape route_leg = path.get(iMerges);
				TrackPoint[] points = (TrackPoint[]) route_leg.getPointList().toArray(new TrackPoint[0]);
				if (points.length >=2){
					// Delta 0 turns smoothing off; otherwise each altitude becomes the mean of a
					// window of 2*delta+1 points centred on it.
					int delta = smoothingDelta(mergeNeighbourgs, route_leg, points);

					float elevation;
					TrackPoint tp = points[0];
					double dBetweenSegments = 0;
					// The first piece of every leg starts at the leg's raw first altitude, not a
					// smoothed one.
					SlopeSegment seg = newSegment(dTotalFromStart, iMerges, 0, tp.altitude);
					if (prev!=null){
						// A jump of more than 50 m from the previous leg's last point flags the
						// new piece so no later step folds it into the one before; this gap is not
						// added to dTotalFromStart.
						dBetweenSegments = Projection.distance(tp.lat, tp.lon, prev.lat, prev.lon);
						if (dBetweenSegments > 50)
							seg.doNotJoin = true;
					}

					int secLenBefAfter = delta + delta + 1;
					int maxDelta = points.length - 1;
					int goNegative = maxDelta - delta;
					float sumatoria = 0;


					for (int i = 1; i < points.length; i++) {
						tp = points[i];
						// With delta 2 on 30 points: i=1 averages points 0..2, and i=2 averages
						// 0..4, leaving that sum in sumatoria. From i=3 to 27, the 5-point window
						// slides by adding points[i+2] and dropping points[i-3]. Then i=28
						// averages 27..29, and i=29 uses point 29 alone. The sliding branch relies
						// on the head branch having left the sum of points 0..2*delta in sumatoria
						// at i==delta.
						if (delta>0){
							if (delta < i && i <= goNegative){
								// obtener promediacion habiendo datos en antes y despues del punto dado
								sumatoria+= points[i+delta].altitude;
								sumatoria-= points[i-delta-1].altitude;
								elevation = sumatoria / secLenBefAfter;
							}
							else if (i<=delta){
								// obtener promediacion de alturas despreciando valores negativos
								int factor = 1; // factor de ponderacion
								// The window narrows to i points per side so it never reads before
								// index 0; delta is positive only with more than 20 points and at
								// most a third of them, so points[2*i] stays in range.
								sumatoria = elevation = tp.altitude;
								for (int k = 1; k <= i; k++) {
									sumatoria += points[i+k].altitude;
									sumatoria += points[i-k].altitude;
									factor+=2;
								}
								elevation = sumatoria / factor;
							}
							else{
								// obtener promediacion ponderada hacia valores existentes
								int factor = 1; // factor de ponderacion
								elevation = tp.altitude;
								// Near the end the window keeps only as many points on each side
								// as remain after i, so it stays centred.
								for (int k = 1; k <= (maxDelta-i); k++) {
									elevation += points[i+k].altitude;
									elevation += points[i-k].altitude;
									factor+=2;
								}
								sumatoria = elevation;
								elevation = elevation /factor;
							}
						}
						else{
							elevation = tp.altitude;
						}

						seg.iEnd = i;
						seg.altEnd=elevation;
						// Adds the distance stored on the previous point both to the piece and to
						// the running total that gives each leg's first piece its dFromStartPoint.
						seg.distance+=points[i-1].distance;
						dTotalFromStart+=points[i-1].distance;

						// registro elevaciones máximas y mínimas
						if (elevation > seg.altMax) {
							seg.altMax = elevation;
							seg.iMaxAlt = i;
							seg.dToMaxAltPoint = seg.distance;
						}
						else if (elevation < seg.altMin) {
							seg.altMin = elevation;
							seg.iMinAlt = i;
							seg.dToMinAltPoint = seg.distance;
						}

						// A piece closes as soon as it passes mergeNeighbourgs: with 20 m steps
						// and a limit of 50, it closes after three steps at 60 m.
						maxSegmentsDistanceExceeded = (seg.distance>mergeNeighbourgs );

						if (maxSegmentsDistanceExceeded || i==points.length-1){
							// At a leg's end, a piece with no length is dropped but is still
							// replaced below.
							if (seg.distance > 0){
								seg.avgSlope = (float)((seg.altEnd-seg.altStart)/seg.distance);
								sgms.add(seg);

								// At the leg's last point, the end altitude switches to the raw
								// reading. Min and max then either take it as a new extreme or
								// overwrite an extreme recorded at this same index.
								if (i==points.length-1){
									seg.altEnd=elevation=tp.altitude;
									if (elevation < seg.altMin){
										seg.altMin=elevation;
										seg.iMinAlt=seg.iEnd;
										seg.dToMinAltPoint=seg.distance;
									}
									else if (seg.iMinAlt==seg.iEnd)
										seg.altMin=elevation;
									if (elevation > seg.altMax){
										seg.altMax=elevation;
										seg.iMaxAlt=seg.iEnd;
										seg.dToMaxAltPoint=seg.distance;
									}
									else if (seg.iMaxAlt==seg.iEnd)
										seg.altMax=elevation;
								}
							}
							maxSegmentsDistanceExceeded = false;
							// The next piece starts at this index and elevation. After a leg's
							// last point, that piece is never filled, since the next leg builds
							// its own first piece.
							seg = newSegment(seg.dFromStartPoint + seg.distance, iMerges, i, elevation);
						}
						// prev carries over to the next leg so its gap test sees this leg's last
						// point.
						prev = tp;
					}
				}
			}
		}
		// Extremes are adjusted on the raw short pieces before any joining, so cut points can move
		// to local peaks and valleys first.
		adjustExtremes(sgms); // ajusto los extremos al maximo usando el recorrido pequeño de S&D
		simplifySegments(mergeNeighbourgs, sgms, minDist, minSlope, markAsSkipped);
		return sgms;
	}

	/**
	 * Every index and altitude field points at the single starting point, so any later point with
	 * a different elevation becomes an extreme.
	 */
	public static SlopeSegment newSegment(double sumTotalFromStart, int indexIni, int i, float v) {
		SlopeSegment curSeg = new SlopeSegment();
		curSeg.dFromStartPoint = sumTotalFromStart;
		curSeg.iSegStart=curSeg.iSegEnd=indexIni;

		curSeg.iStart = curSeg.iEnd = i;
		curSeg.iMinAlt = curSeg.iMaxAlt = i;
		curSeg.iSegMinAlt = curSeg.iSegMaxAlt = indexIni;

		curSeg.altMin = curSeg.altMax = v;
		curSeg.altStart = curSeg.altEnd=v;
		return curSeg;
	}

	/**
	 * Spacing is the leg length over the point count. There is no smoothing with 20 points or
	 * fewer, or when spacing reaches mergeNeighbourgs. Otherwise delta is 1 above 20 m, 2 above 10
	 * m, or else 10/spacing+1 capped at a third of the points. For example, 100 points 4 m apart
	 * give 10/4=2, plus 1, so delta 3, a 7-point window.
	 */
	public static int smoothingDelta(double mergeNeighbourgs, PolylineShape route_leg, TrackPoint[] points) {
		// determino el tamaño de remplazamiento de alt por la media de los circundantes
		// cuanto mayor sea el segmento, menor sera el numero de promedios sobre el que se hace
		int delta = 0;
		int nrPoints = points.length;
		double averageDstances = route_leg.length/nrPoints; // mts promedio entre puntos
		if (nrPoints > 20 && averageDstances < mergeNeighbourgs){
			delta = 1;
			if (averageDstances <= 20) {
				if (averageDstances > 10)
					delta++;
				else
					delta = Math.min((int)(10/averageDstances) + 1, nrPoints/3);
			}
		}
		return delta;
	}

	/**
	 * Folds sgm2, which must directly follow sgm1, into sgm1 in place. On the first merge, a clone
	 * of sgm1's own state becomes the first entry of soons, so soons lists the original pieces in
	 * order, with sgm2's own children flattened in.
	 */
	public static void mergeSegments(SlopeSegment sgm1, SlopeSegment sgm2){
		if (sgm1.soons==null) {
			SlopeSegment copy = sgm1.clone();
			sgm1.soons = new ArrayList<>();
			sgm1.soons.add(copy);
		}
		if (sgm2.soons!=null)
			sgm1.soons.addAll(sgm2.soons);
		else
			sgm1.soons.add(sgm2);

		// ajustar extremos máximos
		if (sgm2.altMax>sgm1.altMax){
			sgm1.altMax = sgm2.altMax;
			sgm1.iMaxAlt = sgm2.iMaxAlt;
			sgm1.iSegMaxAlt = sgm2.iSegMaxAlt;
			sgm1.dToMaxAltPoint = sgm1.distance+sgm2.dToMaxAltPoint;
		}
		if (sgm2.altMin<=sgm1.altMin){
			sgm1.altMin = sgm2.altMin;
			sgm1.iMinAlt = sgm2.iMinAlt;
			sgm1.iSegMinAlt = sgm2.iSegMinAlt;
			sgm1.dToMinAltPoint = sgm1.distance+sgm2.dToMinAltPoint;
		}

		sgm1.iSegEnd = sgm2.iSegEnd;
		sgm1.distance+=sgm2.distance;
		sgm1.iEnd = sgm2.iEnd;
		sgm1.altEnd = sgm2.altEnd;

		// Example: 100 m from 500 to 510 m joined with 50 m ending at 516 m gives (516-500)/150 ≈
		// 0.107.
		sgm1.avgSlope = (float)((sgm1.altEnd-sgm1.altStart)/sgm1.distance);
	}

	/**
	 * A segment shorter than minDist or below minSlope, descents included, is folded into the run
	 * head lastAdded unless it follows a gap. A qualifying segment ends the run, so it is never
	 * absorbed. With 500 and 0.03, [600 m at 5%, 200 m flat, 300 m down, 800 m at 4%] becomes
	 * [climb, flat+down, climb], with the middle one flagged skip.
	 */
	public static void removeShortSegments(List sgsm, double minDist, float minSlope, boolean skip) {
		List below_short = new ArrayList();
		SlopeSegment lastAdded = null;

		for (int i = 0; i<sgsm.size(); i++) {
			SlopeSegment sgm = (SlopeSegment) sgsm.get(i);
			if (sgm.distance < minDist || sgm.avgSlope < minSlope){ // buscar segmentos cortos y unir con lastAdded
				if (lastAdded!=null && !sgm.doNotJoin){
					mergeSegments(lastAdded, sgm);
				}
				else{
					below_short.add(sgm);
					lastAdded = sgm;
				}
				if (skip)
					lastAdded.skip = true;
			}
			else {
				below_short.add(sgm);
				lastAdded = null;
			}
		}

		// The list is rewritten in place, so the caller's list holds the result.
		sgsm.clear();
		sgsm.addAll(below_short);
	}

	/**
	 * Pairs are joined until a pass merges nothing, then triples the same way, and finally short
	 * or shallow runs are collapsed.
	 */
	public static void simplifySegments (double mergeNeighbourgs,List sgsm, double minDist, float minSlope, boolean skip){
		boolean found = true;

		while (found){
			found = SlopeSegmenter.joinPairs(sgsm, (seg1, seg2) -> canJoinPair(minSlope, seg1, seg2));
		}


		found=true;
		while (found)
			found =  SlopeSegmenter.joinTriples(sgsm, (seg1, seg2, seg3) -> canJoinTriple(mergeNeighbourgs, minSlope, seg1, seg2, seg3));
		removeShortSegments(sgsm, minDist, minSlope, skip);
	}

	/**
	 * In one pass, seg1 stays the accumulator while each following segment passes the test, and
	 * after a failure seg2 becomes the new accumulator. With minSlope 0.03, slopes [5%, 4%, -3%,
	 * -5%] end as two segments: the climbs and the descents.
	 */
	public static boolean joinPairs(List sgsm, PairJoinTest test) {
		if (sgsm.size()<2)
			return false;
		int currInd =0, nextInd=1;
		boolean joined = false;
		SlopeSegment seg1=null, seg2 = null;
		List below_short = new ArrayList();
		int max = sgsm.size()-1;
		while (nextInd <= max){
			seg1 = (SlopeSegment) sgsm.get(currInd);
			seg2 = (SlopeSegment) sgsm.get(nextInd);
			if (test.test(seg1, seg2)) {
				// joining pairs
				joined = true;
				mergeSegments(seg1, seg2);
				nextInd++;
				// contains keeps the accumulator from being listed twice.
				if (nextInd>max) { // for the last successfull join
					if (!below_short.contains(seg1)) below_short.add(seg1);

					break;
				};
			}
			else{
				// no merging
				below_short.add(seg1);
				if (nextInd+1>max){ // for the last pair that fails
					below_short.add(seg2);
					break;
				}
				nextInd++;
				currInd = nextInd - 1;
			}
		}
		sgsm.clear();
		sgsm.addAll(below_short);
		return joined;
	}

	/**
	 * Works like joinPairs but steps by two after a join, so the accumulator absorbs seg2 and seg3
	 * and is then tested against the next two. After a failure, the old seg1 is kept and the
	 * window slides by one. A single segment left after the last join is kept as is.
	 */
	public static boolean joinTriples(List sgsm, TripleJoinTest test) {
		if (sgsm.size()<3)
			return false;
		int currInd =0, nextInd=1, next2nd=2;
		boolean joined = false;
		SlopeSegment seg1=null, seg2 = null, seg3=null;
		List below_short = new ArrayList();
		int max = sgsm.size()-1;
		while (next2nd <= max){
			seg1 = (SlopeSegment) sgsm.get(currInd);
			seg2 = (SlopeSegment) sgsm.get(nextInd);
			seg3 = (SlopeSegment) sgsm.get(next2nd);
			if (test.test(seg1, seg2, seg3)) {
				// joins seg1, seg2 & seg3
				joined = true;
				mergeSegments(seg1, seg2);
				mergeSegments(seg1, seg3);

				nextInd+=2;
				next2nd=nextInd+1;
				if (next2nd>max){ // for the last successfull pair
					if (!below_short.contains(seg1)) below_short.add(seg1);
					if (nextInd==max)
						below_short.add((SlopeSegment) sgsm.get(nextInd)); // one segment left after the last join: keep it
					break;
				}
			}
			else{
				// no merging
				below_short.add(seg1);
				nextInd++;
				next2nd++;
				if (next2nd>max){ // for the fails at end pair
					below_short.add(seg2);
					below_short.add(seg3);
					break;
				}
				currInd = nextInd - 1;
			}
		}
		sgsm.clear();
		sgsm.addAll(below_short);
		return joined;
	}

	// neighbours are joined when both climb, both descend or both are nearly flat
	public static boolean canJoinPair(float minSlope, SlopeSegment seg1, SlopeSegment seg2) {
		// Climbs need seg1 at or above minSlope and seg2 above it, while descents use a fixed -2%
		// and flat ground a fixed ±2% band. So with minSlope 0.03, a 2.5% piece matches none of
		// them. Only seg2's flag is checked because it marks a break before that segment.
		if (!seg2.doNotJoin)
			return ((seg1.avgSlope>= minSlope && seg2.avgSlope > minSlope)
				|| (seg1.avgSlope< -0.02 && seg2.avgSlope < -0.02)
				|| (Math.abs(seg1.avgSlope)<0.02 && Math.abs(seg2.avgSlope)<0.02));
		return false;
	}

	// a short middle segment between two climbs is joined if the weighted slope of the three is still a climb
	public static boolean canJoinTriple(double mergeNeighbourgs, float minSlope, SlopeSegment seg1, SlopeSegment seg2, SlopeSegment seg3) {
		// The middle piece must be shorter than three times mergeNeighbourgs. Example: 300 m at
		// 6%, 100 m at -2% and 200 m at 5% weigh to (18-2+10)/600 ≈ 4.3%, which is above 3%, so
		// they join.
		if (seg2.doNotJoin || seg3.doNotJoin)
			return false;
		if (seg2.distance>=mergeNeighbourgs*3)
			return false;
		if (seg1.avgSlope > minSlope && seg3.avgSlope > minSlope){
			double avg = seg1.avgSlope * seg1.distance + seg2.avgSlope * seg2.distance + seg3.avgSlope * seg3.distance;
			avg = avg / (seg1.distance + seg2.distance + seg3.distance);
			return avg > minSlope;
		}
		else
			return false;
	}

	/**
	 * Walks adjacent pairs, and both cases below may fire for the same pair, the valley test
	 * seeing the segment already cut at its peak.
	 */
	public static void adjustExtremes(List<SlopeSegment> segments) {
		int maxInd= segments.size();
		if (maxInd<2) return;

		SlopeSegment currSeg = segments.get(0);
		SlopeSegment nextSeg	;

		for (int i=1;i<maxInd; i++){
			nextSeg = segments.get(i);

			// a peak inside the current segment becomes its end; the rest goes to the next segment
			if (currSeg.altMax>currSeg.altStart && currSeg.altMax>currSeg.altEnd &&
					nextSeg.altStart > nextSeg.altMin && !nextSeg.doNotJoin){
				int newEnd = currSeg.iEnd = currSeg.iMaxAlt;
				int newSegEnd = currSeg.iSegEnd = currSeg.iSegMaxAlt;
				float newAlt = currSeg.altMax;
				currSeg.altEnd = newAlt;
				double altPath = currSeg.distance;
				double toCurrentEnd = currSeg.distance = currSeg.dToMaxAltPoint;
				currSeg.avgSlope = currSeg.distance>0? (float)((newAlt-currSeg.altStart)/currSeg.distance) : 0;

				// transfer is the stretch after the new end. An offset handed to nextSeg is first
				// the currSeg offset minus the old length, then gains transfer. With 200 m, a peak
				// at 120 m and a minimum at 170 m, the minimum ends 170-200+80 = 50 m from the new
				// start.
				double tranfer = altPath - toCurrentEnd;

				// Only a minimum lying after the peak leaves the current segment; it replaces
				// next's minimum if lower, and the current's minimum falls back to its start.
				if (currSeg.iSegMinAlt>newSegEnd || (currSeg.iSegMinAlt==newSegEnd && currSeg.iMinAlt>newEnd)){

					if (currSeg.altMin < nextSeg.altMin) {
						nextSeg.altMin = currSeg.altMin;
						nextSeg.iMinAlt = currSeg.iMinAlt;
						nextSeg.iSegMinAlt = currSeg.iSegMinAlt;
						nextSeg.dToMinAltPoint = currSeg.dToMinAltPoint - altPath;
					}

					currSeg.iMinAlt=currSeg.iStart;
					currSeg.iSegMinAlt=currSeg.iSegStart;
					currSeg.altMin=currSeg.altStart;
					currSeg.dToMinAltPoint = 0;
				}

				// nextSeg now starts at the peak, earlier by transfer, so its start distance,
				// length and extreme offsets all shift by that amount.
				nextSeg.dFromStartPoint-=tranfer;
				nextSeg.dToMinAltPoint+=tranfer;
				nextSeg.dToMaxAltPoint+=tranfer;
				nextSeg.distance+=tranfer;

				nextSeg.iStart = newEnd;
				nextSeg.iSegStart = newSegEnd;
				nextSeg.altStart = newAlt;
				nextSeg.avgSlope = nextSeg.distance>0? (float)((nextSeg.altEnd-newAlt)/ nextSeg.distance) : 0;

				if (newAlt>nextSeg.altMax){
					nextSeg.altMax= newAlt;
					nextSeg.dToMaxAltPoint=0;
					nextSeg.iMaxAlt=newEnd;
					nextSeg.iSegMaxAlt=newSegEnd;
				}
			}

			// a valley inside the current segment becomes its end; the rest goes to the next segment
			if (currSeg.altMin < currSeg.altStart && currSeg.altMin < currSeg.altEnd &&
					nextSeg.altStart < nextSeg.altMax && !nextSeg.doNotJoin){
				int newEnd = currSeg.iEnd = currSeg.iMinAlt;
				int newSegEnd = currSeg.iSegEnd = currSeg.iSegMinAlt;
				float newAlt = currSeg.altMin;
				currSeg.altEnd = newAlt;
				double altPath = currSeg.distance;
				double toCurrentEnd = currSeg.distance = currSeg.dToMinAltPoint;
				currSeg.avgSlope = currSeg.distance>0? (float)((newAlt-currSeg.altStart)/currSeg.distance) : 0;

				double tranfer = altPath - toCurrentEnd;

				// Only a maximum lying after the valley leaves the current segment.
				if (currSeg.iSegMaxAlt>currSeg.iSegMinAlt || (currSeg.iSegMaxAlt==currSeg.iSegMinAlt && currSeg.iMaxAlt>newEnd)){
					if (currSeg.altMax > nextSeg.altMax){
						nextSeg.altMax = currSeg.altMax;
						nextSeg.iMaxAlt = currSeg.iMaxAlt;
						nextSeg.iSegMaxAlt = currSeg.iSegMaxAlt;
						nextSeg.dToMaxAltPoint = currSeg.dToMaxAltPoint - altPath;
					}
					currSeg.iMaxAlt=currSeg.iStart;
					currSeg.iSegMaxAlt=currSeg.iSegStart;
					currSeg.altMax=currSeg.altStart;
					currSeg.dToMaxAltPoint = 0;
				}

				nextSeg.dFromStartPoint-=tranfer;
				nextSeg.dToMinAltPoint+=tranfer;
				nextSeg.dToMaxAltPoint+=tranfer;
				nextSeg.distance+=tranfer;

				nextSeg.iStart = newEnd;
				nextSeg.iSegStart = newSegEnd;
				nextSeg.altStart = newAlt;
				if (newAlt<nextSeg.altMin){
					nextSeg.altMin= newAlt;
					nextSeg.dToMinAltPoint=0;
					nextSeg.iMinAlt=newEnd;
					nextSeg.iSegMinAlt=newSegEnd;
				}
				nextSeg.avgSlope = nextSeg.distance>0? (float)((nextSeg.altEnd-newAlt)/ nextSeg.distance) : 0;
			}
			if (i < maxInd-1)
				currSeg = nextSeg;
		}

	}

	/**
	 * Scans in list order, so segments must be ordered by dFromStartPoint. The start must lie
	 * strictly after currentPosition, so a found gap is positive and 0 means no unskipped segment
	 * lies ahead.
	 */
	public static double distanceAfter(double currentPosition, List sortedSegments) {
		for (Iterator iterator = sortedSegments.iterator(); iterator.hasNext(); ) {
			SlopeSegment segment = (SlopeSegment) iterator.next();
			if (segment.dFromStartPoint>currentPosition && !segment.skip)
				return segment.dFromStartPoint-currentPosition;
		}
		return 0;
	}

	/**
	 * Join test for joinPairs; simplifySegments supplies canJoinPair as a lambda.
	 */
	public interface PairJoinTest {
		boolean test(SlopeSegment seg1, SlopeSegment seg2);
	}

	/**
	 * Join test for joinTriples; simplifySegments supplies canJoinTriple with mergeNeighbourgs and
	 * minSlope bound.
	 */
	public interface TripleJoinTest {
		boolean test(SlopeSegment seg1, SlopeSegment seg2, SlopeSegment seg3);
	}
}
