/*
 * Estimates energy spent over a time step from heart rate, or from speed when no heart rate is
 * available, adding body weight to the fields inherited from ZoneTrend.
 */
package unnamed;

public class EnergyCalculator extends ZoneTrend {
    public final float weight;

    public EnergyCalculator(float age, float startCount, float minCount,
                            float restCount, boolean isFemale, float weight,
                            float hz, float[] zones, boolean isTac) {
        super(age, startCount, minCount, restCount, isFemale, hz, zones, isTac);
        this.weight = weight;
    }

    @Override
    public double calculateEnergy(long timeDeltaMs, float heartRate, float speedMps) {
        double calories;
        // A heart rate of exactly 0 means no reading, so the speed-based estimate is used instead.
        if (heartRate == 0) {
            calories = speedMps
                    * factor * 2.2 * (timeDeltaMs / 60000.0);
        } else {
            if (isFemale) {
                calories = (heartRate * 0.634 - 95.7735 + weight * 0.404
                        + factor * 0.394 + offset * 0.271) / 4.184 * 60
                        * timeDeltaMs / 3600000;
            } else {
                calories = (heartRate * 0.450 - 59.3954 + weight * 0.380
                        + factor * 0.103 + offset * 0.274) / 4.184 * 60
                        * timeDeltaMs / 3600000;
            }
        }
        // Negative results, such as from a low heart rate, are clamped to 0.
        return Math.max(calories, 0);
    }

}
