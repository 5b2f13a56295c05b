package unnamed;

/**
 * The user's heart-rate model: zones as fractions of the maximum heart rate, or of the heart-rate
 * reserve (Karvonen) when useReserve is set, and the energy spent (Keytel's formula without
 * VO2max; EnergyCalculator adds it). TrendDirection is the direction the zone last moved in.
 */
public class ZoneTrend {
    public enum TrendDirection {
        NONE, UP, DOWN
    }

    /** Upper bounds of zones 1..5 used when the user has set none. */
    public static final float[] DEFAULT_ZONES = {0.6f, 0.7f, 0.8f, 0.9f, 1.0f};

    /** Age in years. */
    public final float offset;
    /** Body weight in kg. */
    public final float factor;
    public final float maxHeartRate;
    public final float restHeartRate;
    public final boolean isFemale;
    public final float coefficient;
    public final float[] karvonenZones;
    public final boolean useReserve;

    public ZoneTrend(float age, float weight, float maxHeartRate, float restHeartRate, boolean isFemale,
                     float coefficient, float[] zones, boolean useReserve) {
        this.offset = age;
        this.factor = weight;
        this.maxHeartRate = maxHeartRate;
        this.restHeartRate = restHeartRate;
        this.isFemale = isFemale;
        this.coefficient = coefficient;
        this.karvonenZones = zones;
        this.useReserve = useReserve;
    }

    /** Zone upper bound i as a fraction (values over 1 are read as percentages). */
    public final float bound(int i) {
        float[] z = karvonenZones != null && karvonenZones.length >= 5 ? karvonenZones : DEFAULT_ZONES;
        float v = z[Math.max(0, Math.min(i, z.length - 1))];
        return v > 1.5f ? v / 100f : v;
    }

    /** The heart rate at a fraction of the maximum (or of the reserve). */
    public final float heartRateAt(float fraction) {
        return useReserve ? restHeartRate + fraction * (maxHeartRate - restHeartRate) : fraction * maxHeartRate;
    }

    /** Effort in percent: of the maximum, or of the reserve. */
    public int getZonePercent(float hr) {
        float range = useReserve ? maxHeartRate - restHeartRate : maxHeartRate;
        if (range <= 0) return 0;
        float base = useReserve ? hr - restHeartRate : hr;
        return Math.max(0, Math.round(base * 100f / range));
    }

    /** Zone 1..5 (0 below zone 1's lower bound, which is the 50% mark). */
    public int getZone(float hr) {
        float fraction = getZonePercent(hr) / 100f;
        if (fraction < 0.5f) return 0;
        for (int i = 0; i < 5; i++) {
            if (fraction < bound(i)) return i + 1;
        }
        return 5;
    }

    public int zoneOf(float hr) {
        return getZone(hr);
    }

    public int percentOf(float hr) {
        return getZonePercent(hr);
    }

    /** The heart rate under which a zone is left downwards, less the margin (bpm). */
    public float getLowerBound(int zone, int margin) {
        float fraction = zone <= 1 ? 0.5f : bound(zone - 2);
        return heartRateAt(fraction) - margin;
    }

    /** The heart rate over which a zone is left upwards, plus the margin (bpm). */
    public float getUpperBound(int zone, int margin) {
        float fraction = zone <= 0 ? 0.5f : bound(zone - 1);
        return heartRateAt(fraction) + margin;
    }

    /**
     * The trend stays while the heart rate is within the margin of its zone's bounds; well inside
     * the zone it is cleared, so the next change is announced whichever way it goes.
     */
    public TrendDirection getTrend(TrendDirection current, float hr, int margin) {
        int zone = getZone(hr);
        if (hr > getLowerBound(zone, -2 * margin) && hr < getUpperBound(zone, -2 * margin)) {
            return TrendDirection.NONE;
        }
        return current;
    }

    public double getCalories(long timeDeltaMs, float heartRate, float speedMps) {
        return calculateEnergy(timeDeltaMs, heartRate, speedMps);
    }

    /** Kilocalories spent in timeDeltaMs at a heart rate (Keytel et al. 2005, without VO2max). */
    public double calculateEnergy(long timeDeltaMs, float heartRate, float speedMps) {
        double calories;
        if (heartRate == 0) {
            calories = speedMps * factor * 2.2 * (timeDeltaMs / 60000.0);
        } else if (isFemale) {
            calories = (heartRate * 0.4472 - 20.4022 - factor * 0.1263 + offset * 0.074) / 4.184 * 60
                    * timeDeltaMs / 3600000;
        } else {
            calories = (heartRate * 0.6309 - 55.0969 + factor * 0.1988 + offset * 0.2017) / 4.184 * 60
                    * timeDeltaMs / 3600000;
        }
        return Math.max(calories, 0);
    }
}
