/*
 * Shows a multi-choice dialog of cache names; on OK it deletes each ticked entry's folder or file,
 * then runs done. The dialog's listener writes the ticks into checked, which the OK handler reads.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick online map caches (name to cache folder or file) and deletes the chosen ones.
 */
public class CacheCleaner {

    public CacheCleaner() {
    }

    /**
     * Returns without a dialog when activity or caches is null or caches is empty, and done is
     * then not run.
     */
    public void clean(Activity activity, LinkedHashMap caches, Runnable done) {
        if (activity == null || caches == null || caches.isEmpty()) return;
        // One key snapshot keeps index i matching names, checked and the lookup on OK.
        final List<Object> keys = new ArrayList<>(caches.keySet());
        final String[] names = new String[keys.size()];
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(keys.get(i));
        final boolean[] checked = new boolean[names.length];
        new AlertDialog.Builder(activity)
                .setMultiChoiceItems(names, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    for (int i = 0; i < checked.length; i++) {
                        if (!checked[i]) continue;
                        Object target = ((Map) caches).get(keys.get(i));
                        // A value that is not a File is taken as a path string; null values are
                        // skipped.
                        File f = target instanceof File ? (File) target : target != null ? new File(target.toString()) : null;
                        if (f != null) delete(f);
                    }
                    if (done != null) done.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder; listFiles gives
     * null for a plain file.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
