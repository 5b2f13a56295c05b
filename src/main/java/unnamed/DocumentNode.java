/*
 * Wraps one document of a user-granted storage tree. fromUri turns a tree URI into its root folder
 * node. listFiles queries the content resolver for a folder's children and builds a node for each
 * row. Each child keeps the same context and tree URI, so its own children can be listed in turn.
 * Every field is final once built.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

/**
 * A document (file or folder) of a storage tree the user granted (SAF tree URI).
 */
public class DocumentNode {

    private final Context context;
    private final Uri treeUri;
    private final Uri uri;
    private final String name;
    private final boolean directory;

    private DocumentNode(Context context, Uri treeUri, Uri uri, String name, boolean directory) {
        this.context = context;
        this.treeUri = treeUri;
        this.uri = uri;
        this.name = name;
        this.directory = directory;
    }

    /** The folder of a tree URI; null when the URI is not a tree. */
    public static DocumentNode fromUri(Context context, Uri treeUri) {
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            // A tree URI is not itself a document URI, so one is built from the tree's document
            // id. For a non-tree URI this throws, and the catch below returns null.
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
            // The name is the tree URI's last path segment, not a display name from the provider.
            return new DocumentNode(context, treeUri, doc, treeUri.getLastPathSegment(), true);
        } catch (Exception e) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** The documents in this folder (empty for a file); null when the folder cannot be read. */
    public DocumentNode[] listFiles() {
        ArrayList<DocumentNode> list = new ArrayList<>();
        if (!directory) {
            return new DocumentNode[0];
        }
        // The children URI is built within the same tree from this document's id.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(uri));
        try (Cursor c = context.getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor means the provider gave no answer, so null is returned rather than an
            // empty array.
            if (c == null) {
                return null;
            }
            while (c != null && c.moveToNext()) {
                Uri child = DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0));
                // Column 0 holds the document id, 1 the display name and 2 the MIME type.
                boolean dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                list.add(new DocumentNode(context, treeUri, child, c.getString(1), dir));
            }
        } catch (Exception e) {
            return null;
        }
        return list.toArray(new DocumentNode[0]);
    }
}
