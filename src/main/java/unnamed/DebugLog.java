package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostic trail: trace() notes the calling place, flush() writes the notes to the system log
 * and clears them, reset() clears them unwritten. At most 200 notes are kept.
 */
public final class DebugLog {
    private static final String TAG = "oruxmaps-trace";
    private static final int MAX = 200;
    private static final List<String> notes = new ArrayList<>();

    private DebugLog() {
    }

    public static synchronized void trace() {
        StackTraceElement[] st = new Throwable().getStackTrace();
        String where = st.length > 1 ? st[1].getClassName() + "." + st[1].getMethodName() + ":" + st[1].getLineNumber() : "?";
        if (notes.size() >= MAX) notes.remove(0);
        notes.add(System.currentTimeMillis() + " " + where);
    }

    public static synchronized void flush() {
        for (String n : notes) Log.d(TAG, n);
        notes.clear();
    }

    public static synchronized void reset() {
        notes.clear();
    }
}
