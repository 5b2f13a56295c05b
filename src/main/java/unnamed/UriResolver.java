package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Turns a file:// or content:// address into a path on the device, where one exists: file
 * addresses, documents of the device's shared storage ("primary:folder/file" ids, also inside a
 * picked folder tree) and media entries that still report their file (_data). Other providers
 * have no path: null.
 */
public final class UriResolver {
    private UriResolver() {
    }

    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String docId;
            try {
                docId = DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
            } catch (Exception e) {
                return null;
            }
            String[] parts = docId.split(":", 2);
            if ("primary".equalsIgnoreCase(parts[0])) {
                File root = Environment.getExternalStorageDirectory();
                return parts.length > 1 && !parts[1].isEmpty() ? new File(root, parts[1]).getAbsolutePath() : root.getAbsolutePath();
            }
            // Removable storage is mounted under /storage/<volume id>.
            return "/storage/" + parts[0] + (parts.length > 1 && !parts[1].isEmpty() ? "/" + parts[1] : "");
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex("_data");
                if (i >= 0) return c.getString(i);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String resolvePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String resolve(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /** The name the provider shows for the address, or its last path segment. */
    public static String resolveFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            } catch (Exception ignored) {
            }
        }
        return uri.getLastPathSegment();
    }
}
