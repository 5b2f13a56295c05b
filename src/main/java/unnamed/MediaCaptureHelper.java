/*
 * Launches photo or voice capture and later turns the activity result into a media waypoint on the
 * current track. The start methods return a MediaRequest holding the position and, for photos, the
 * target file. The caller keeps that request and passes it with the result to the matching handle
 * method. Those methods build a MapOverlayItem at the stored position, resolve the media file,
 * attach it and save the waypoint. Photos from app storage are also copied to the gallery.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.VoiceRecorderActivity;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class MediaCaptureHelper {

    /**
     * Names are the 'OMIMG_' prefix, then the date and time to the second, then '.jpg'; Locale.US
     * keeps the digits ASCII.
     */
    public static final SimpleDateFormat FILE_NAME_FORMAT =
            new SimpleDateFormat("'OMIMG_'yyyyMMdd_HHmmss'.jpg'", Locale.US);

    public static void addAudioToTrack(MapOverlayItem wp, String filename) {
        MediaItem mediaItem = new MediaItem(MediaItem.MediaType.AUDIO, filename, 0);
        wp.addItem(mediaItem);
    }

    /**
     * Writes the waypoint's position, time and altitude into the image's location tags before
     * attaching it.
     */
    public static void addPhotoToTrack(MapOverlayItem wp, String filename) {
        Location locPicture = new Location("");
        locPicture.setLongitude(wp.longitude);
        locPicture.setLatitude(wp.latitude);
        locPicture.setTime(wp.date.getTime());
        locPicture.setAltitude(wp.altitude);
        ImageTrackReader.geotagImage(filename, locPicture);
        MediaItem mediaItem = new MediaItem(MediaItem.MediaType.IMAGEN, filename, 0);
        wp.addItem(mediaItem);
    }

    /**
     * Copies the file into a DCIM subfolder under its own name and media-scans the copy so the
     * gallery lists it; any failure is printed and swallowed.
     */
    public static void saveToGallery(String filename) {
        File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + "/oruxmaps");
        if (!baseDir.exists()) baseDir.mkdirs();
        try {
            File src = new File(filename);
            File newFile = new File(baseDir, src.getName());
            FileUtils.copyFile(filename, newFile.getAbsolutePath());
            FileUtils.scanFile(newFile, Aplicacion.instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Being Serializable, it can be written into a Bundle or a stream between the start call and
     * the result.
     */
    public static class MediaRequest implements Serializable {
        public String filePath;
        /**
         * Set only when no content URI could be made for filePath and the camera wrote to the app
         * pictures directory instead.
         */
        public String fallbackPath;
        public double latitude;
        public double longitude;
        public float altitude;
        /**
         * Set when the image picker was used; then filePath is null and the result URI identifies
         * the image.
         */
        public boolean pending;
        public boolean useOpenCamera;
        public boolean handled; // guard against double-processing

        public MediaRequest(double lat, double lon, float alt) {
            this.latitude = lat;
            this.longitude = lon;
            this.altitude = alt;
        }
    }

    /**
     * With both names given, the intent targets that exact activity; otherwise any camera app may
     * handle it. The read-permission flag travels with the output URI.
     */
    public static Intent createCameraIntent(String packageName, String className, Uri outputUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("android.intent.extra.videoQuality", 1);
        if (packageName != null && className != null) {
            intent.setClassName(packageName, className);
        }
        return intent;
    }

    /**
     * When the request has a path and a fallbackPath, the photo is moved from the fallback to
     * filePath and filePath is returned if it then exists. With a path but no fallback, the path is returned only if
     * the file exists, and the uri is ignored. Without a request path, the uri is resolved and
     * returned only if that file exists. Otherwise the result is null.
     */
    public static String resolveFilePath(MediaRequest request, Uri uri) {
        if (request != null && request.filePath != null) {
            File file = new File(request.filePath);
            // With a fallback, the photo sits at fallbackPath and is copied to filePath first.
            if (request.fallbackPath != null) {
                final String destinationPath = request.filePath;
                final String sourcePath = request.fallbackPath;
                final File destFile = new File(destinationPath);
                // The move runs here, so the file at filePath is in place before the path is returned.
                finishMove(sourcePath, destinationPath, destFile);
                if (destFile.exists()) return request.filePath;
            } else {
                if (file.exists()) return file.getAbsolutePath();
            }
        } else {
            File pictureImage = null;
            // Reached by voice results and picker results; the URI is turned into a file path by
            // UriResolver.
            if (uri != null) {
                String path = UriResolver.resolve(Aplicacion.instance, uri);
                if (path != null) pictureImage = new File(path);
            }
            if (pictureImage != null && pictureImage.exists()) {
                return pictureImage.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The source is deleted only when the copy exists and has a different path, so a failed copy
     * keeps the original. The destination is scanned in every case.
     */
    public static void finishMove(String src, String dest, File destFile) {
        BitmapUtils.copyFile(src, dest);
        if (destFile.exists() && !src.equals(dest)) {
            new File(src).delete();
        }
        FileUtils.scanFile(destFile, Aplicacion.instance);
    }

    /**
     * Returns the request for the caller to keep, or null with a message when no activity can take
     * the intent.
     */
    public static MediaRequest startVoiceRecording(Activity activity, int requestCode,
                                                   double latitude, double longitude, float altitude) {
        MediaRequest request = new MediaRequest(longitude, latitude, altitude);
        Intent intentAudio = new Intent(activity, VoiceRecorderActivity.class);
        intentAudio.putExtra("path", Aplicacion.instance.config.recordingPath);
        try {
            activity.startActivityForResult(intentAudio, requestCode);
            return request;
        } catch (Exception ex) {
            Aplicacion.instance.showMessage(R.string.no_activity, Toast.LENGTH_LONG);
            return null;
        }
    }

    public static MediaRequest startPhotoCapture(Activity activity, int requestCode,
                                                 double latitude, double longitude, float altitude, String expeditionId) {
        MediaRequest request = new MediaRequest(longitude, latitude, altitude);
        // Uses the configured recording path when it is a usable directory, otherwise the app's
        // pictures directory.
        String photoDirPath = FileUtils.isUsableDir(new File(Aplicacion.instance.config.recordingPath))
                ? Aplicacion.instance.config.recordingPath
                : Aplicacion.instance.getAppDirectory() + AppConstants.PICTURES_DIR;
        String imageName = FILE_NAME_FORMAT.format(new Date());
        File imageFile = new File(photoDirPath, imageName);
        request.filePath = imageFile.getAbsolutePath();

        Uri outputUri = null;
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside its
        // configured roots. In that case the camera writes to the app pictures directory, and
        // filePath still names the intended location for resolveFilePath to move it to.
        try {
            outputUri = FileProvider.getUriForFile(Aplicacion.instance,
                    "com.obdera.oruxmapsbeta.provider", imageFile);
        } catch (Exception ex) {
            try {
                File photoDirFile = new File(Aplicacion.instance.getAppDirectory(), AppConstants.PICTURES_DIR);
                File fallbackFile = new File(photoDirFile, imageFile.getName());
                request.fallbackPath = fallbackFile.getAbsolutePath();
                outputUri = FileProvider.getUriForFile(Aplicacion.instance,
                        "com.obdera.oruxmapsbeta.provider", fallbackFile);
            } catch (Exception ignore) {
            }
        }

        // With no URI, both camera attempts are skipped and the picker below is used.
        if (outputUri != null) {
            // config.lit decides which camera is tried first; startActivityForResult throws when
            // the target is not installed, which falls through to the next attempt.
            if (Aplicacion.instance.config.lit) {
                // 1) OpenCamera primero
                try {
                    Intent ocIntent = createCameraIntent("net.sourceforge.opencamera",
                            "net.sourceforge.opencamera.MainActivity", outputUri);
                    ocIntent.putExtra("orux_id", expeditionId);
                    request.useOpenCamera = true;
                    activity.startActivityForResult(ocIntent, requestCode);
                    return request;
                } catch (Exception ignore) {
                }
                // 2) ACTION_IMAGE_CAPTURE genérico
                try {
                    Intent camIntent = createCameraIntent(null, null, outputUri);
                    camIntent.putExtra("orux_id", expeditionId);
                    request.useOpenCamera = false;
                    activity.startActivityForResult(camIntent, requestCode);
                    return request;
                } catch (Exception ignore) {
                }
            } else {
                // 1) ACTION_IMAGE_CAPTURE genérico
                try {
                    Intent camIntent = createCameraIntent(null, null, outputUri);
                    camIntent.putExtra("orux_id", expeditionId);
                    // useOpenCamera keeps its default false on this path.
                    activity.startActivityForResult(camIntent, requestCode);
                    return request;
                } catch (Exception ignore) {
                }
                // 2) OpenCamera como fallback
                try {
                    Intent ocIntent = createCameraIntent("net.sourceforge.opencamera",
                            "net.sourceforge.opencamera.MainActivity", outputUri);
                    ocIntent.putExtra("orux_id", expeditionId);
                    request.useOpenCamera = true;
                    activity.startActivityForResult(ocIntent, requestCode);
                    return request;
                } catch (Exception ignore) {
                }
            }
        }

        // 3) ACTION_PICK como fallback final
        Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.err_cam2),
                Toast.LENGTH_LONG, 3);
        // Last resort: with filePath cleared, resolveFilePath relies on the picked URI alone.
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.putExtra("orux_id", expeditionId);
        pickIntent.setType("image/*");
        pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        request.filePath = null;
        try {
            activity.startActivityForResult(pickIntent, requestCode);
        } catch (Exception nex) {
            Aplicacion.instance.showMessage(R.string.no_activity,
                    Toast.LENGTH_LONG, 3);
        }
        // The request is returned even when the picker could not start, so unlike voice recording
        // this method never returns null.
        request.pending = true;
        return request;
    }

    /**
     * Procesa el resultado de la grabación de nota de voz.
     */
    public static MediaRequest handleVoiceResult(MediaRequest request, Intent data, int resultCode) {
        if (request == null) {
            Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT,
                    3);
            return null;
        }
        // Only RESULT_OK creates a waypoint, and altitudes at or below -9999 are stored as 0.
        if (resultCode == Activity.RESULT_OK) {
            MapOverlayItem wp = new MapOverlayItem(TrackLogger.getInstance().getCurrentTrack(), 0, 0, request.longitude,
                    request.latitude, request.altitude > -9999 ? request.altitude : 0,
                    new Date(), 1, Aplicacion.instance.config.useCustomCamera ? Aplicacion.instance.config.resourceName : "", "");
            Uri audioUri = data == null ? null : data.getData();
            // A null request makes resolveFilePath use only the returned URI.
            String filePath = resolveFilePath(null, audioUri);
            if (filePath != null) {
                addAudioToTrack(wp, filePath);
                TrackLogger.getInstance().saveWaypointToTrack(wp, true);
            } else {
                Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT,
                        3);
            }
        }
        return null;
    }

    /**
     * Procesa el resultado de la captura de foto.
     * Si se usó OpenCamera y aún no se había marcado, devuelve el MediaRequest actualizado.
     */
    public static MediaRequest handlePhotoResult(MediaRequest request, Intent data, int resultCode) {
        if (request == null) {
            Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
            return null;
        }

        // Picker and generic camera results are always processed, while an OpenCamera result needs
        // RESULT_OK. A cancelled generic capture still runs, and shows err_photo when no file is
        // found.
        boolean shouldProcess = request.pending || !request.useOpenCamera || resultCode == Activity.RESULT_OK;
        if (shouldProcess) {
            MapOverlayItem wp = new MapOverlayItem(TrackLogger.getInstance().getCurrentTrack(), 0, 0, request.longitude,
                    request.latitude, request.altitude > -9999 ? request.altitude : 0,
                    new Date(), 3, Aplicacion.instance.config.useCustomCamera ? Aplicacion.instance.config.resourceName : "", "");
            Uri imageUri = data == null ? null : data.getData();
            String picturePath = resolveFilePath(request, imageUri);
            if (picturePath != null) {
                addPhotoToTrack(wp, picturePath);
                TrackLogger.getInstance().saveWaypointToTrack(wp, true);
                // A path inside the app's package storage is copied to the gallery; any other path
                // is only media-scanned.
                if (picturePath.contains(Aplicacion.instance.getPackageName()))
                    MediaCaptureHelper.saveToGallery(picturePath);
                else FileUtils.scanFile(new File(picturePath), Aplicacion.instance);
            } else {
                Aplicacion.instance.showMessage(R.string.err_photo, Toast.LENGTH_SHORT, 3);
            }
        }

        // On the next call for the same request, handled is already true, so null is returned.
        if (request.useOpenCamera && !request.handled) {
            request.handled = true;
            return request;
        }

        return null;
    }
}
