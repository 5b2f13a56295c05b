package unnamed;

/**
 * A double that a lambda can change (the lambdas of FragmentPreferencesMaps keep the relief range here).
 */
public class DoubleHolder {
    public double value;

    public DoubleHolder(double value) {
        this.value = value;
    }
}
