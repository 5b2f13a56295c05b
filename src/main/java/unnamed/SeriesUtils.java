package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for lists of data series.
 */
public class SeriesUtils {

    /** The eight series in the order given, as a list. */
    public static List<DataRegistry.DataField> combine(DataRegistry.DataField s1, DataRegistry.DataField s2, DataRegistry.DataField s3, DataRegistry.DataField s4,
                                                       DataRegistry.DataField s5, DataRegistry.DataField s6, DataRegistry.DataField s7, DataRegistry.DataField s8) {
        return new ArrayList<>(Arrays.asList(s1, s2, s3, s4, s5, s6, s7, s8));
    }
}
