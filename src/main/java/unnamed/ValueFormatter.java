package unnamed;

import com.github.mikephil.charting.data.Entry;

import java.util.Locale;

/**
 * Converts a value (a speed in km/h, a distance...) to the unit the user chose and formats it,
 * for the data fields and for the chart labels. value is the conversion factor; an implementation
 * overrides what it changes.
 */
public interface ValueFormatter {

    default double convert(double value) {
        return value * getValue();
    }

    default String format(double value) {
        return String.format(Locale.getDefault(), "%.1f", convert(value));
    }

    default void setValue(double value) {
    }

    default double getValue() {
        return 1.0;
    }

    /** The conversion factor: above 10 for the time-per-distance (pace) units. */
    default double factor() {
        return getValue();
    }

    /**
     * Writes an already converted value into a data field: the whole part as text, the first
     * decimal as detail.
     */
    default void fill(DataRegistry.DataField dataField, double value) {
        dataField.text = (value < 0 && (int) value == 0 ? "-" : "") + String.valueOf((int) value);
        dataField.detail = String.format(Locale.getDefault(), ".%d", (int) (Math.abs(value - (int) value) * 10));
    }

    /**
     * The label of a chart value.
     */
    default String getFormattedValue(Entry entry) {
        return format(entry.y);
    }
}
