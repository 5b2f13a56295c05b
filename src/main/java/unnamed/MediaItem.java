/*
 * Describes one media or text attachment and opens it in an external viewer. First, load can point
 * path at a copy in the configured media directory. It then turns jar, content and http sources
 * into local files. Finally, openMedia wraps the file in a FileProvider uri and starts an
 * ACTION_VIEW intent on the main thread. resolvedPath keeps the last local file that was used, so
 * a later load can reuse it while that file still exists.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaItem {
    public final MediaType type;
    /**
     * Counts in equality and in the hash together with type and path.
     */
    public final int sourceHash;
    public String path;
    public String resolvedPath;
    public MediaItem(MediaType type, String path, int sourceHash) {
        this.path = path;
        this.type = type;
        this.sourceHash = sourceHash;
    }

    /**
     * Copies the source to a dot-prefixed, time-stamped file in the cache's shared folder and
     * returns that new path.
     */
    public static String copyToShareDir(String uriString) {
        File cacheShare = new File(Aplicacion.instance.getCacheDir(), "shared/");
        File newFile = new File(cacheShare, "." + System.currentTimeMillis() + "img_t");
        BitmapUtils.copyFile(uriString, newFile.getAbsolutePath());
        return newFile.getAbsolutePath();
    }

    /**
     * Any exception from startActivity, such as having no app for the intent, is swallowed.
     */
    public static void startActivitySafely(Context context, Intent action) {
        try {
            context.startActivity(action);
        }catch (Exception ignored){
        }
    }

    public static String openMedia(String path, Context context, MediaType type) {
        String resolvedPath = path;
        if (resolvedPath.startsWith("file://")) {
            resolvedPath = resolvedPath.substring(7);
            resolvedPath = resolvedPath.replace("%20", " ");
            resolvedPath = resolvedPath.replace("%C3%B1", "ñ");
        }
        Intent action = new Intent (Intent.ACTION_VIEW);
        // Lets the receiving viewer read the content uri built below.
        action.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri phUri = null;
        try{
            phUri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsbeta.provider", new File(resolvedPath));
        } catch (Exception e){
            // When FileProvider cannot map the path, a file on external storage is copied to the
            // cache share folder and the lookup is tried once more. In any other case phUri stays
            // null and nothing is opened.
            if (SafFileUtils.isOnExternalStorage(Aplicacion.instance, new File (resolvedPath))) {
                Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
                resolvedPath=copyToShareDir(resolvedPath);
                try{
                    phUri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsbeta.provider", new File (resolvedPath));
                } catch (Exception e1){
                }
            }
        }
        if (phUri!=null){
            action.setDataAndType(phUri, type==MediaType.IMAGEN ? "image/*" : type==MediaType.VIDEO ? "video/*" : "audio/*");
            Aplicacion.instance.runOnMainThread(() -> {
                startActivitySafely(context, action);
            });
        }


        // Returns the path that was actually used, which may be the cache copy, so that load can
        // store it as resolvedPath.
        return resolvedPath;
    }


    /**
     * Relinks a missing absolute file to one with the same name in the configured media directory,
     * and records the change through TrackRepository for the container's trackId. Relative strings
     * and files that exist are left unchanged. Example: if /old/a.jpg is gone and mediaDir/a.jpg
     * exists, path becomes mediaDir/a.jpg.
     */
    public final void resolveLocalPath(MapOverlayItem container, String uriString) {
        if (uriString.startsWith("file://")) uriString = uriString.substring(7);
        if (!uriString.startsWith("/")) return;
        File origFile = new File(uriString);
        if(origFile.exists()) return;
        String fileName = origFile.getName();
        File localFile=new File(Aplicacion.instance.config.mediaDir,fileName);
        if (localFile.exists()) {
            String newPath = localFile.getAbsolutePath();
            TrackRepository.updateTrackFields(container.trackId, uriString, newPath);
            path=newPath;
        }

    }

    public String getPath() {
        return path;
    }

    /** The text of a text, form or key-value item, which it keeps in path. */
    public String getContent() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MediaItem)) return false;
        MediaItem item = (MediaItem) obj;
        // Compares the same three values that hashCode combines.
        return item.type == type && item.sourceHash == sourceHash && item.path.equals(path);
    }

    /**
     * Text, form and key-value items use the whole path as their name. Other items use the part
     * after the last separator: /a/b/c.jpg gives c.jpg, and a path with no separator is returned
     * whole.
     */
    public String getName() {
        if (type==MediaType.FORM || type==MediaType.KEY_VALUE || type==MediaType.TEXTO) return path;
        int lastSeparator = path.lastIndexOf(File.separatorChar);
        final int rightBorder = path.length();
        String name = path;
        if (lastSeparator >= 0 && rightBorder > lastSeparator) {
            name = name.substring(lastSeparator + 1, rightBorder);
        }
        return name;
    }

    public final void load(MapOverlayItem container, Context context) {
        // Relinking runs first, so the steps below read the updated path.
        if (container!=null)resolveLocalPath(container,path);
        String uriString = path;
        // Prefers an earlier local copy, but only while that file still exists.
        if (resolvedPath!=null){
            if (new File(resolvedPath).exists()) {
                uriString=resolvedPath;
            }
        }


        if (uriString.startsWith("jar://")) {
            Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
            uriString = copyToShareDir(uriString);
            resolvedPath = uriString;
        }else if (uriString.startsWith("content://")) {
            File cacheShare = new File(Aplicacion.instance.getCacheDir(), "shared/");
            File newFile = new File(cacheShare, "." + System.currentTimeMillis() + "img_t");
            try {
                FileUtils.copyToFile(Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(uriString)), newFile.getAbsolutePath(), null, 0L);
                uriString = newFile.getAbsolutePath();
                resolvedPath = uriString;
            } catch (IOException ignored) {
            }
        }else if (uriString.startsWith("http")) {
            Aplicacion.instance.showMessage(R.string.fetching_pic, 0, 4);
            Bitmap remoteBitmap = Aplicacion.instance.getMapManager().loadBitmap(uriString,  null, 0, 0, true);
            if (remoteBitmap!=null) {
                String dirname = Aplicacion.instance.config.mediaDir;
                if (!FileUtils.isWritable(new File(dirname))) dirname=Aplicacion.instance.getAppDirectory()+ AppConstants.MEDIA_SUBDIR;
                String nameNew = "WikiMedia_"+System.currentTimeMillis();
                File newFile = new File(dirname, nameNew+".jpg");
                try (FileOutputStream out = new FileOutputStream(newFile)) {
                    remoteBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    out.flush();
                    uriString = newFile.getAbsolutePath();
                    resolvedPath = uriString;
                } catch (Exception e) {
                }
            }
        }
        // Whatever path remains is opened, and the path that openMedia used becomes the new
        // resolvedPath.
        resolvedPath = openMedia(uriString, context, type);
    }

    @Override
    public int hashCode(){
        // Concatenates path, enum name and hash before hashing; for example, /a.jpg, IMAGEN and 5
        // hash the string /a.jpgIMAGEN5.
        return (path + type + sourceHash).hashCode();
    }

    public void loadAsync(MapOverlayItem container, Context context) {
        // A null path, or a text, form or key-value type, skips loading entirely.
        if (path==null) return;
        if (type== MediaType.IMAGEN || type == MediaType.AUDIO || type == MediaType.VIDEO) {
            Aplicacion.instance.mainExecutor.execute(() -> {
                load(container, context);
            });
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Each media type carries the drawable resource used as its icon.
     */
    public enum MediaType {
        IMAGEN(R.drawable.photo_file), AUDIO(R.drawable.audio_file), VIDEO(R.drawable.video_file),TEXTO(R.drawable.text_file),FORM(R.drawable.text_form),KEY_VALUE(R.drawable.botones_key_val);
        public final int iconRes;

        MediaType(int iconRes) {
            this.iconRes = iconRes;
        }
    }
}
