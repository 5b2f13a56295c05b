package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * Writes a number into a data field: the format is applied with the app's locale, the integer part
 * goes to value and the decimal separator with the decimals to decimals (as WaypointAlarm does for
 * its distance field).
 */
public class DisplayValues {

    public static void format(DataRegistry.DataField field, double number, String format) {
        Locale locale = Aplicacion.systemLocale != null ? Aplicacion.systemLocale : Locale.getDefault();
        String text = String.format(locale, format, number);
        char separator = java.text.DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
        int index = text.lastIndexOf(separator);
        if (index >= 0 && format.contains(".")) {
            field.value = text.substring(0, index);
            field.decimals = text.substring(index);
        } else {
            field.value = text;
            field.decimals = "";
        }
    }

    public static void formatInto(DataRegistry.DataField field, double number, String format) {
        format(field, number, format);
    }

    public static void setFormatted(DataRegistry.DataField field, double number, String format) {
        format(field, number, format);
    }

    public static void setValue(DataRegistry.DataField field, double number, String format) {
        format(field, number, format);
    }

    public static void show(DataRegistry.DataField field, double number, String format) {
        format(field, number, format);
    }
}
