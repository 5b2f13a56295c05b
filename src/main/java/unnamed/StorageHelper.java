/*
 * Turns file paths into storage access framework document URIs and copies files into app-owned
 * folders. toSafUri uses the external volume whose root directory name has nine characters and
 * appears in the path, otherwise primary, and encodes the rest of the path as the document id. The
 * copy helpers return the copy's path, or the input path when the copy fails.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.IOException;

public abstract class StorageHelper {

    public static String toSafUri(String path) {
        // safIndex marks where the document id starts; for "/storage/emulated/0/Maps/a.map" it
        // becomes 20, giving primary%3AMaps%2Fa.map when no volume matches.
        int safIndex = path.indexOf("Android/");
        if (safIndex < 0) {
            if (path.indexOf("/storage/emulated/0/") >= 0) {
                // length of "/storage/emulated/0/"
                safIndex = 20;
            } else {
                int i = path.indexOf("/sdcard/");
                // length of "/sdcard/"
                safIndex = i >= 0 ? 8 : -1;
            }
        }

        StringBuilder sb = new StringBuilder("content://com.android.externalstorage.documents/document/");

        String safVolume = null;
        boolean externalVolume = false;
        for (String rootPath : SafFileUtils.getExternalStorageRoots(Aplicacion.instance)) {
            safVolume = new File(rootPath).getName();
            // Only a root whose directory name has exactly nine characters and occurs as a whole
            // path segment counts as the volume.
            if (safVolume.length() == 9 && path.contains("/" + safVolume + "/")) {
                sb.append(safVolume);
                externalVolume = true;
                break;
            }
        }
        if (!externalVolume) {
            sb.append("primary");
        } else if (safIndex < 0) {
            // The id starts just past "/volume/": its index plus the name length plus the two
            // slashes.
            int i = path.indexOf("/" + safVolume + "/");
            safIndex = i >= 0 ? i + safVolume.length() + 2 : -1;
        }
        // Fall back on the full path if no better target was found
        if (safIndex < 0) return path;

        // Only ":" and "/" are escaped, as %3A and %2F; other characters pass through unchanged.
        sb.append("%3A").append(path.substring(safIndex).replace("/", "%2F"));
        return sb.toString();
    }

    public static String copyToAppFiles(String path, String folderName) {
        File origin = new File(path);
        if (SafFileUtils.isOnExternalStorage(Aplicacion.instance, origin)) {
            File destFolder = new File(Aplicacion.instance.getFilesDir(), folderName);
            destFolder.mkdirs();
            File helper = new File(destFolder, origin.getName());
            // An existing copy of equal length is taken as the same file and reused without
            // comparing contents.
            if (helper.exists() && helper.length() == origin.length()) {
                path = helper.getAbsolutePath();
            } else {
                try {
                    FileUtils.copy(path, helper.getAbsolutePath());
                    path = helper.getAbsolutePath();
                } catch (IOException e) {
                    // keep the original path if the copy fails
                }
            }
        }
        return path;
    }

    /** Copies the file into folder (created if needed); returns the copy's path, or path if the copy fails. */
    public static String copyToFolder(String path, String folder) {
        File destFolder = new File(folder);
        destFolder.mkdirs();
        File dest = new File(destFolder, new File(path).getName());
        try {
            FileUtils.copy(path, dest.getAbsolutePath());
            return dest.getAbsolutePath();
        } catch (IOException e) {
            return path;
        }
    }
}
