package unnamed;

import java.util.List;

/**
 * Statistics of a track's sensor series (Track.style): one ElevationPoint per series,
 * 0 heart rate or speed, 1 cadence (respiration), 2 temperature, 3 distance or strides
 * (speed), 4 power. Filled live by the sensor loggers (series(i).add) or from the points of
 * a stored track (apply / process).
 */
public class ElevationProfile {

	public static final int SERIES = 5;

	/** Running statistics of one sensor series. */
	public static class ElevationPoint {
		public float minValue;
		public float maxValue;
		/** The average of the series. */
		public float speed;
		public float average;
		public int count;
		public double sum;

		public void add(float value) {
			if (count == 0 || value < minValue) minValue = value;
			if (count == 0 || value > maxValue) maxValue = value;
			count++;
			sum += value;
			average = speed = (float) (sum / count);
		}

		public boolean hasData() {
			return count > 0;
		}

		public boolean isValid() {
			return count > 0;
		}

		/**
		 * The value of the samples (values, times in time order) at time: linear between the
		 * two samples around it, or the nearer one when only one is within maxGap ms;
		 * fallback when none is.
		 */
		public float interpolate(SampleSeries values, TimestampSeries times, long time, float fallback, long maxGap) {
			int n = Math.min(values.size(), times.size());
			if (n == 0) return fallback;
			int lo = 0, hi = n - 1;
			// last sample at or before time
			int before = -1;
			while (lo <= hi) {
				int mid = (lo + hi) >>> 1;
				if (times.get(mid) <= time) {
					before = mid;
					lo = mid + 1;
				} else {
					hi = mid - 1;
				}
			}
			int after = before + 1 < n ? before + 1 : -1;
			boolean okBefore = before >= 0 && time - times.get(before) <= maxGap;
			boolean okAfter = after >= 0 && times.get(after) - time <= maxGap;
			if (okBefore && times.get(before) == time) return values.get(before);
			if (okBefore && okAfter) {
				long t0 = times.get(before), t1 = times.get(after);
				float v0 = values.get(before), v1 = values.get(after);
				return t1 == t0 ? v0 : v0 + (v1 - v0) * (time - t0) / (float) (t1 - t0);
			}
			if (okBefore) return values.get(before);
			if (okAfter) return values.get(after);
			return fallback;
		}
	}

	private final ElevationPoint[] series = new ElevationPoint[SERIES];

	public ElevationProfile() {
		for (int i = 0; i < SERIES; i++) series[i] = new ElevationPoint();
	}

	public ElevationPoint getPoint(int index) {
		return index >= 0 && index < SERIES ? series[index] : null;
	}

	public ElevationPoint getSeries(int index) {
		return series[index];
	}

	public ElevationPoint series(int index) {
		return series[index];
	}

	public ElevationPoint seriesAt(int index) {
		return series[index];
	}

	/** A reading counts unless it is the "no value" mark: -273.16 for temperature, -1 for the others. */
	private static boolean isReading(int index, float value) {
		return index == 2 ? value > -273.16f : value > -1f;
	}

	/** Rebuilds the statistics from the track's sensor points and sets them as the track's style. */
	public void apply(Track track) {
		for (int i = 0; i < SERIES; i++) series[i] = new ElevationPoint();
		for (PolylineShape shape : track.getSegments()) {
			List points = shape.getPoints();
			try {
				for (Object o : points) {
					if (!(o instanceof SensorTrackPoint)) continue;
					SensorTrackPoint p = (SensorTrackPoint) o;
					if (!p.hasSensors()) continue;
					float[] values = p.getSensorValues();
					if (values == null) continue;
					for (int i = 0; i < values.length && i < SERIES; i++) {
						if (isReading(i, values[i])) series[i].add(values[i]);
					}
				}
			} finally {
				shape.unlockRead();
			}
		}
		track.setStyle(this);
	}

	public void process(Track track) {
		apply(track);
	}
}
