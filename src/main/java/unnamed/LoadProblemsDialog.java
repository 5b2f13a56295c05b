package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Lists what went wrong while reading the map folders (errors, warnings, unknown datums), with a
 * button to try again.
 */
public class LoadProblemsDialog {

    public static void show(Activity activity, LoadStatus.LoadResult result, Runnable retry) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : result.errors) sb.append(s).append("\n\n");
        for (String s : result.warnings) sb.append(s).append("\n\n");
        for (String s : result.missingDatums) sb.append(s).append("\n");
        new AlertDialog.Builder(activity)
                .setMessage(sb.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(com.obdera.oruxmapsbeta.R.string.src_retry, (d, w) -> {
                    if (retry != null) retry.run();
                })
                .show();
    }
}
