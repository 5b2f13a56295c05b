package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Shows a speed in the user's speed unit (km/h, mph, kn): the value in m/s times the unit's
 * factor (3.6 for km/h), set by AppPreferencesLoader. The pace units use HoursMinutesFormat.
 */
public class SpeedScaleSlow implements ValueFormatter {
    public double factor = 1d;

    @Override
    public double convert(double speed) {
        return speed * factor;
    }

    @Override
    public String format(double speed) {
        // 10 m/s with factor 3.6 gives "36.0".
        return String.format(Aplicacion.systemLocale, "%.1f", convert(speed));
    }

    @Override
    public void setValue(double value) {
        factor = value;
    }

    @Override
    public double getValue() {
        return factor;
    }

    @Override
    public void fill(DataRegistry.DataField dataField, double value) {
        // Value 12.34 gives text "12" and detail ".3".
        int whole = (int) value;
        dataField.text = String.valueOf(whole);
        dataField.detail = String.format(Aplicacion.systemLocale, "%c%01d", '.', (int) (Math.abs(value - whole) * 10));
    }
}
