package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * The picture of a tracker: the photo of the phone contact with the tracker's name, when there is
 * one (needs the contacts permission; without it the query throws).
 */
public final class ThumbnailLoader {
    private ThumbnailLoader() {
    }

    public static class Result {
        public final Bitmap bitmap;

        public Result(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /** The contact photo for name, or null when no contact of that name has one. */
    public static Result load(String name, ContentResolver resolver) throws Exception {
        if (name == null) return null;
        try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            if (c == null || !c.moveToFirst()) return null;
            Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(c.getLong(0)));
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact)) {
                if (in == null) return null;
                Bitmap b = BitmapFactory.decodeStream(in);
                return b == null ? null : new Result(b);
            }
        }
    }
}
