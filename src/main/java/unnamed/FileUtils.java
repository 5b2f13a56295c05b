package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * File helpers: copies with optional progress, app directories, names and MIME types of content
 * URIs, the media scanner, and the file picker (the system document picker) with its result.
 */
public class FileUtils {

	/** Receives a picker result: file paths, or (paths null) content URIs with their names. */
	public interface PickCallback {
		void onPicked(List paths, List uris, List names);
	}

	/** Name filter of the last picker opened; applied to the names picked. */
	private static String pickFilter;

	// ------------------------------------------------------------------ copies

	/**
	 * Copies the stream into the file at path (parent folders are made) and closes the stream.
	 * With a listener, size (bytes, 0 when unknown) gives the progress percentage; the copy stops
	 * with an IOException when the listener reports cancellation.
	 */
	public static void copyStream(InputStream in, String path, SafFileUtils.ProgressListener listener, long size) throws IOException {
		File dest = new File(path);
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		try (InputStream is = in; OutputStream os = new BufferedOutputStream(new FileOutputStream(dest))) {
			byte[] buffer = new byte[16384];
			long copied = 0;
			int lastPercent = -1;
			int n;
			while ((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
				copied += n;
				if (listener != null) {
					if (listener.isCancelled()) throw new IOException("cancelled");
					if (size > 0) {
						int percent = (int) (copied * 100 / size);
						if (percent != lastPercent) {
							lastPercent = percent;
							listener.onProgress(percent);
						}
					}
				}
			}
		}
	}

	public static void copyStreamToFile(InputStream in, String path, SafFileUtils.ProgressListener listener, long size) throws IOException {
		copyStream(in, path, listener, size);
	}

	public static void copyToFile(InputStream in, String path, SafFileUtils.ProgressListener listener, long size) throws IOException {
		copyStream(in, path, listener, size);
	}

	public static void saveStream(InputStream in, String path, SafFileUtils.ProgressListener listener, long size) throws IOException {
		copyStream(in, path, listener, size);
	}

	public static void copyFile(String src, String dest) throws IOException {
		copyStream(new FileInputStream(src), dest, null, 0);
	}

	public static void copy(String src, String dest) throws IOException {
		copyFile(src, dest);
	}

	/** Copy through a buffer of bufferSize bytes (a default size when not positive). */
	public static void copyFileBuffered(String src, String dest, int bufferSize) throws IOException {
		int size = bufferSize > 0 ? bufferSize : 8192;
		File out = new File(dest);
		File parent = out.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		try (InputStream is = new BufferedInputStream(new FileInputStream(src), size);
			 OutputStream os = new BufferedOutputStream(new FileOutputStream(out), size)) {
			byte[] buffer = new byte[size];
			int n;
			while ((n = is.read(buffer)) != -1) os.write(buffer, 0, n);
		}
	}

	/** Copies an asset of the app to the file at path. */
	public static void copyAsset(String assetName, String path) throws IOException {
		copyStream(Aplicacion.instance.getAssets().open(assetName), path, null, 0);
	}

	/** Renames, or copies and deletes when a rename is not possible (other volume). */
	public static void moveFile(String src, String dest) throws IOException {
		File from = new File(src);
		File to = new File(dest);
		if (from.renameTo(to)) return;
		copyFile(src, dest);
		if (!from.delete()) throw new IOException("cannot delete " + src);
	}

	public static byte[] readBytes(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) bos.write(buffer, 0, n);
			return bos.toByteArray();
		}
	}

	/** The file's text (UTF-8), or null when it cannot be read. */
	public static String readText(File file) {
		try {
			return new String(readBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** Opens a file path or a content:// / file:// URI string. */
	public static InputStream openInputStream(String path) throws IOException {
		if (path.startsWith("content://") || path.startsWith("file://")) {
			InputStream is = Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(path));
			if (is == null) throw new IOException("cannot open " + path);
			return is;
		}
		return new FileInputStream(path);
	}

	// ------------------------------------------------------------------ directories

	/** Root of the shared storage. */
	public static File getStorageRoot() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * The app's default data folder: the app's external files folder under scoped storage
	 * (Android 11+), else "oruxmaps" at the storage root.
	 */
	public static File defaultAppDirectory() {
		if (Build.VERSION.SDK_INT >= 30) {
			File dir = Aplicacion.instance.getExternalFilesDir(null);
			return dir != null ? dir : Aplicacion.instance.getFilesDir();
		}
		return new File(getStorageRoot(), "oruxmaps");
	}

	public static File getAppDirectory() {
		return defaultAppDirectory();
	}

	public static File getDefaultDirectory() {
		return defaultAppDirectory();
	}

	/** True for a folder that exists (or could be made) and can be written. */
	public static boolean isWritable(File dir) {
		if (dir == null) return false;
		if (!dir.exists() && !dir.mkdirs()) return false;
		return dir.isDirectory() && dir.canWrite();
	}

	public static boolean isWritablePath(File dir) {
		return isWritable(dir);
	}

	public static boolean isUsableDir(File dir) {
		return isWritable(dir);
	}

	// ------------------------------------------------------------------ names

	/** A file name without the characters file systems refuse. */
	public static String sanitize(String name) {
		if (name == null) return null;
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_").trim();
	}

	public static String sanitizeName(String name) {
		return sanitize(name);
	}

	/** {display name, MIME type} of a content URI, or null when it cannot be queried. */
	public static String[] getUriParts(Uri uri) {
		String name = queryDisplayName(uri);
		if (name == null) return null;
		return new String[]{name, getMimeType(Aplicacion.instance, uri)};
	}

	/** {base name, extension with its dot (or "")} of the URI's display name, or null. */
	public static String[] splitFileName(Uri uri) {
		String name = queryDisplayName(uri);
		if (name == null) return null;
		int dot = name.lastIndexOf('.');
		if (dot <= 0) return new String[]{name, ""};
		return new String[]{name.substring(0, dot), name.substring(dot)};
	}

	public static String[] getNameAndExtension(Uri uri) {
		return splitFileName(uri);
	}

	/** MIME type the resolver gives, else the one of the name's extension; may be null. */
	public static String getMimeType(Context context, Uri uri) {
		String type = null;
		if ("content".equals(uri.getScheme())) type = context.getContentResolver().getType(uri);
		if (type == null) {
			String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (ext != null && !ext.isEmpty()) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
			}
		}
		return type;
	}

	private static String queryDisplayName(Uri uri) {
		if (uri == null) return null;
		if ("file".equals(uri.getScheme())) return uri.getLastPathSegment();
		try (Cursor c = Aplicacion.instance.getContentResolver().query(uri,
				new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				String name = c.getString(0);
				if (name != null) return name;
			}
		} catch (Exception ignored) {
		}
		return uri.getLastPathSegment();
	}

	// ------------------------------------------------------------------ media scanner

	public static void scanFile(File file, Context context) {
		MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
	}

	public static void notifyMediaScanner(File file, Context context) {
		scanFile(file, context);
	}

	/** Refreshes the media index for a path whose file was moved or removed. */
	public static void cleanUp(File file, Context context) {
		scanFile(file, context);
	}

	// ------------------------------------------------------------------ file picker

	/**
	 * Opens the system document picker; the result comes to the activity's onActivityResult
	 * with requestCode. nameFilter (a regular expression, may be null) keeps only the names that
	 * match; startDir is not used by the document picker.
	 */
	public static void pickFile(Activity activity, String startDir, int requestCode, String nameFilter, boolean multiple) {
		pickFilter = nameFilter;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void pickFiles(Activity activity, String startDir, int requestCode, String nameFilter, boolean multiple) {
		pickFile(activity, startDir, requestCode, nameFilter, multiple);
	}

	public static void openFilePicker(Activity activity, String startDir, int requestCode, String nameFilter, boolean multiple) {
		pickFile(activity, startDir, requestCode, nameFilter, multiple);
	}

	public static void chooseFile(Activity activity, String startDir, int requestCode, String nameFilter, boolean multiple) {
		pickFile(activity, startDir, requestCode, nameFilter, multiple);
	}

	/**
	 * Reads a picker result. file:// results come as paths (uris and names empty); content
	 * results come with paths null, and the URIs with their display names in step.
	 */
	public static void processPickResult(Intent data, PickCallback callback) {
		if (data == null) return;
		List<Uri> picked = new ArrayList<>();
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri u = clip.getItemAt(i).getUri();
				if (u != null) picked.add(u);
			}
		} else if (data.getData() != null) {
			picked.add(data.getData());
		}
		Pattern filter = pickFilter != null ? Pattern.compile(pickFilter) : null;
		List<String> paths = new ArrayList<>();
		List<Uri> uris = new ArrayList<>();
		List<String> names = new ArrayList<>();
		boolean allFiles = !picked.isEmpty();
		for (Uri u : picked) {
			if (!"file".equals(u.getScheme())) allFiles = false;
		}
		for (Uri u : picked) {
			String name = queryDisplayName(u);
			if (filter != null && (name == null || !filter.matcher(name).matches())) continue;
			if (allFiles) {
				paths.add(u.getPath());
			} else {
				uris.add(u);
				names.add(name);
			}
		}
		callback.onPicked(allFiles ? paths : null, uris, names);
	}

	public static void handlePickerResult(Intent data, PickCallback callback) {
		processPickResult(data, callback);
	}

	public static void handlePickResult(Intent data, PickCallback callback) {
		processPickResult(data, callback);
	}

	public static void getSelectedFiles(Intent data, PickCallback callback) {
		processPickResult(data, callback);
	}

	public static void parseImportResult(Intent data, PickCallback callback) {
		processPickResult(data, callback);
	}

	public static void parseSelection(Intent data, PickCallback callback) {
		processPickResult(data, callback);
	}
}
