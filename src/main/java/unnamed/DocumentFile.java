package unnamed;

import android.content.Context;
import android.net.Uri;

/**
 * A document of a granted storage tree (Storage Access Framework), over androidx's DocumentFile,
 * with the two checks the storage helpers use after creating one.
 */
public class DocumentFile {

	public final androidx.documentfile.provider.DocumentFile document;

	public DocumentFile(androidx.documentfile.provider.DocumentFile document) {
		this.document = document;
	}

	private static DocumentFile wrap(androidx.documentfile.provider.DocumentFile d) {
		return d != null ? new DocumentFile(d) : null;
	}

	public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
		return wrap(androidx.documentfile.provider.DocumentFile.fromTreeUri(context, treeUri));
	}

	public DocumentFile findFile(String name) {
		return wrap(document.findFile(name));
	}

	public DocumentFile createDirectory(String name) {
		return wrap(document.createDirectory(name));
	}

	public DocumentFile createFile(String mimeType, String name) {
		return wrap(document.createFile(mimeType, name));
	}

	public DocumentFile[] listFiles() {
		androidx.documentfile.provider.DocumentFile[] files = document.listFiles();
		DocumentFile[] out = new DocumentFile[files.length];
		for (int i = 0; i < files.length; i++) out[i] = new DocumentFile(files[i]);
		return out;
	}

	public String getName() {
		return document.getName();
	}

	public Uri getUri() {
		return document.getUri();
	}

	public boolean isDirectory() {
		return document.isDirectory();
	}

	/** Time of the last change in ms since 1970, or 0 when not known. */
	public long lastModified() {
		return document.lastModified();
	}

	public boolean renameTo(String name) {
		return document.renameTo(name);
	}

	public boolean delete() {
		return document.delete();
	}

	/** True when this document (made by the lookup that created it) exists as a file. */
	public boolean createNewFile() {
		return document.exists() && document.isFile();
	}

	/** True when this document exists as a directory. */
	public boolean ensureDirectory() {
		return document.exists() && document.isDirectory();
	}
}
