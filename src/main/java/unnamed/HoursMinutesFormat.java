/*
 * Formats the stored value divided by a speed as zero-padded hours and minutes, and splits a
 * fractional hour value into whole hours and minutes for a data field.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

public class HoursMinutesFormat implements ValueFormatter {
    public double hours;


    @Override
    public double convert(double kmh) {
        double ret = 0;
        if (kmh != 0.0) {
            ret = hours / kmh;
        }
        return ret;
    }

    /**
     * Minutes are truncated, not rounded. A stored value of 10 at speed 4 gives 2.5, printed as
     * 02:30, and a zero speed yields 00:00.
     */
    @Override
    public String format(double kmh) {
        double lh = convert(kmh);
        int h = (int) lh;
        int min = (int) ((lh - h) * 60);
        return String.format(Aplicacion.systemLocale, "%02d:%02d", h, min);
    }

    @Override
    public void setValue(double value) {
        hours = value;
    }

    @Override
    public double getValue() {
        return hours;
    }

    @Override
    public void fill(DataRegistry.DataField dataField, double value) {
        dataField.text = String.valueOf((int) value);
        // A value of 1.75 gives text 1 and detail :45.
        dataField.detail = String.format(Aplicacion.systemLocale, "%c%02d", ':', (int) ((value - (int) value) * 60));
    }
}
