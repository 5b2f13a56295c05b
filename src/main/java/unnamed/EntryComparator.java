/*
 * Orders MPAndroidChart entries by ascending x through Float.compare, which places NaN last and
 * -0.0 before 0.0.
 */
package unnamed;

import com.github.mikephil.charting.data.Entry;

import java.util.Comparator;

/**
 * Orders chart entries by x.
 */
public class EntryComparator implements Comparator<Entry> {
    public EntryComparator() {
    }

    @Override
    public int compare(Entry a, Entry b) {
        return Float.compare(a.x, b.x);
    }
}
