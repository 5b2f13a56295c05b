/*
 * Cuts a polyline's points into consecutive laps of segmentDistance and returns one statistics
 * array per lap. The caller must already hold the polyline's read lock, since the finally releases
 * it on every path.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackSpeedCalculator {
	public static class ChartData {
		public float[] xValues = new float[0];
		public float[] yValues = new float[0];
		public float maxY = -3.4028235E38f;
		public float minY = Float.MAX_VALUE;
	}

	public static ArrayList<double[]> computeSpeedSegments(PolylineShape polyLine, double segmentDistance) {
		ArrayList<double[]> speedSeg = new ArrayList<>();
		double[] statsMin = new double[6];//distancia, velocidad, tiempo, velocidad maxima, desnivel sube, desnivel baja
		try {
			List<TrackPoint> points = polyLine.getPoints();
			int sz = points.size();

			if (sz > 1) {
				TrackPoint prv = points.get(0);
				double lapTot = segmentDistance;
				int i = 1;
				boolean end = false;
				double totalDist = 0;
				TrackPoint p;
				do {
					double ele = prv.altitude;
					long time = 0;
					double dist = 0;
					double dist0 = 0;
					double time0 = 0;
					for (; i < sz; i++) {
						p = points.get(i);
						double d = prv.distance;
						// A stored distance of 0 is treated as missing and recomputed from the
						// coordinates.
						if (d == 0) d = GeoUtils.distance(prv.lon, prv.lat, p.lon, p.lat);
						double t = p.time - prv.time;
						statsMin[0] += d;
						statsMin[2] += t;
						if (statsMin[0] > lapTot) {
							double tdif = statsMin[0] - lapTot;
							if (tdif < d) {
								// split the step at the segment boundary; the rest goes to the next segment
								double fraction = tdif / d;
								d -= tdif;
								statsMin[0] -= tdif;
								time0 = fraction * t;
								t -= time0;
								statsMin[2] -= time0;
								dist0 = tdif;
							}
						}
						dist += d;
						time = (long) (time + t);
						// Speed is sampled over windows of at least 10000 time units and scaled by
						// 1000; the largest sample becomes slot 3.
						if (time >= 10000) {
							double speed = (dist * 1000d) / time;
							if (speed > statsMin[3]) statsMin[3] = speed;
							time = 0;
							dist = 0;
						}
						if (statsMin[0] >= lapTot || i == sz - 1) {
							if (statsMin[2] > 0) statsMin[1] = statsMin[0] / statsMin[2];
							// Climb and drop compare only the lap's end altitude with its start,
							// so at least one of slots 4 and 5 stays 0.
							if (p.altitude > ele) statsMin[4] = p.altitude - ele;
							else if (p.altitude < ele) statsMin[5] = p.altitude - ele;
							speedSeg.add(statsMin);
							totalDist += statsMin[0];
							// The next threshold absorbs drift; for example, laps of 1000 with
							// 2010 covered after two laps give 990.
							lapTot = (speedSeg.size() + 1) * segmentDistance - totalDist;
							statsMin = new double[6];
							statsMin[0] += dist0;
							statsMin[2] += time0;
							if(i >= sz - 1) end = true;
							prv = p;
							i++;//because is out of loop
							break;
						}
						prv = p;
					}
				} while (!end);
				return speedSeg;
			}
		} finally {
			polyLine.unlockRead();
		}
		return speedSeg;
	}
}
