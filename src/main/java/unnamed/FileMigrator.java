package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves or copies one file to where the migration puts it, asking first when both exist.
 */
public final class FileMigrator {

    private FileMigrator() {
    }

    /**
     * Puts file from over file to: moved (the source is removed) or copied. Returns false when
     * it could not.
     */
    public static boolean migrate(boolean move, String to, String from) {
        File src = new File(from);
        File dst = new File(to);
        if (!src.exists()) return false;
        if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
        if (move && src.renameTo(dst)) return true;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            return false;
        }
        if (move) src.delete();
        return true;
    }

    /** Both files exist: the user picks moving (replacing) or copying. */
    public static void resolveConflict(Context context, File current, File other, Runnable onMove, Runnable onCopy) {
        new AlertDialog.Builder(context)
                .setMessage(current.getName() + "\n" + current.getParent() + "\n" + other.getParent())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> onMove.run())
                .setNegativeButton(android.R.string.copy, (d, w) -> onCopy.run())
                .show();
    }
}
