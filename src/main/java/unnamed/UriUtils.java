package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Names and file paths behind content:// and file:// URIs.
 */
public class UriUtils {

    /**
     * The display name of the document, or the last path segment; null when neither is known.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String name = c.getString(0);
                    if (name != null) {
                        return name;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The local file path behind the URI: file:// gives its path, an external-storage document
     * ("primary:dir/file") its path under external storage, a media/document row its _data column.
     * Null when no file path can be found.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if (!"content".equals(scheme)) {
            return null;
        }
        try {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String docId = DocumentsContract.isTreeUri(uri) ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0])) {
                    File base = android.os.Environment.getExternalStorageDirectory();
                    return split.length > 1 ? new File(base, split[1]).getPath() : base.getPath();
                }
                return "/storage/" + split[0] + (split.length > 1 ? "/" + split[1] : "");
            }
        } catch (Exception ignored) {
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
