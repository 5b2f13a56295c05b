/*
 * Picks a Uri for a new camera photo. When the media store lists any image, the newest image's
 * folder is reused with a timestamped name. Otherwise a new media-store entry is inserted, trying
 * external storage first and internal storage if that throws. If both fail, null is returned.
 */
package com.obdera.oruxmaps.utilidades;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraLocator {
	
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'");
	public static Uri getCameraImages(Activity context) {
		Uri res=null;
	    
	    String[] projection = { MediaStore.Images.ImageColumns.DATA,	MediaStore.Images.Media.DATE_TAKEN };

	    // Sorting by date taken, descending, puts the most recent image in the first row.
	    Cursor cursor = context.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,	null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

	    if (cursor != null && cursor.getCount() > 0 ) {
	        cursor.moveToFirst();
	        String path=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
	        File file = new File(path);
	        File parent = file.getParentFile();

	        // Only a Uri is built here; no file is created. Its name follows the
	        // IMG_yyyyMMdd_HHmmss.jpg pattern for the current time.
	        res= Uri.fromFile(new File(parent,  dateFormat.format(new Date())));
	    }   else {
	        ContentValues values = new ContentValues();
	        values.put(MediaStore.Images.Media.TITLE, "OruxMaps Waypoint");
	        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
	        // If this insert throws, the internal-store insert is tried. A second failure is
	        // swallowed and res stays null.
	        try {
				res = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (Exception e) {
				try {
					res = context.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
				} catch (Exception e2) {}
			}
	        return res;
	    }
	    return res;
	    
	}
}
