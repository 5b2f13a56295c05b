package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's folder tree on the storage: the data folders that the directory preferences name
 * (AppPreferencesLoader.loadDirectoryPreferences), plus the temp and backup folders.
 */
public class StorageUtils {

    public static List<String> getDirectories() {
        Aplicacion app = Aplicacion.instance;
        String base = app.getAppDirectory() + AppConstants.APP_FOLDER;
        List<String> dirs = new ArrayList<>();
        dirs.add(base);
        dirs.add(app.getAppDirectory() + AppConstants.TEMP_DIR);
        dirs.add(base + AppConstants.BACKUP_DIR);
        String[] configured = {app.config.footerText, app.config.overlayText, app.config.message, app.config.name,
                app.config.groupName, app.config.iconName, app.config.keyText, app.config.label, app.config.jumpLabel};
        for (String d : configured) {
            if (d != null && !d.isEmpty()) {
                dirs.add(d);
            }
        }
        return dirs;
    }

    /** Creates every missing folder of the tree. */
    public static void createDirectories() {
        for (String d : getDirectories()) {
            SafFileUtils.createDirectories(Aplicacion.instance, new File(d));
        }
    }

    /** Makes sure the folder tree exists where the directory preferences now point. */
    public static void migrate() {
        createDirectories();
    }

    /** After the app directory moved (first start on a new storage layout): build the tree there. */
    public static void migrateLegacy() {
        createDirectories();
    }

    public static void prepareStorage() {
        createDirectories();
    }

    public static boolean isStorageAvailable(boolean writable) {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Under scoped storage (API 30+), whether the app directory lies outside the app's own folders
     * while the app may not manage all files.
     */
    public static boolean needsFileManager(boolean ignoreManager) {
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        Aplicacion app = Aplicacion.instance;
        String dir = app.getAppDirectory();
        if (dir == null) {
            return false;
        }
        for (String own : getWritableStorages(app)) {
            if (dir.startsWith(own)) {
                return false;
            }
        }
        return ignoreManager || !Environment.isExternalStorageManager();
    }

    /** The app-specific folders on each mounted volume. */
    public static String[] getWritableStorages(Context context) {
        List<String> paths = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null && dirs[i].canWrite()) {
                paths.add(dirs[i].getAbsolutePath());
            }
        }
        return paths.toArray(new String[0]);
    }

    /** Tells the media store about the app's photo folder (and its files when recursive). */
    public static void refreshMedia(boolean recursive) {
        Aplicacion app = Aplicacion.instance;
        String dir = app.config.iconName;
        if (dir == null) {
            return;
        }
        File folder = new File(dir);
        File[] files = recursive ? folder.listFiles() : null;
        if (files == null) {
            files = new File[]{folder};
        }
        for (File f : files) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
        }
    }
}
