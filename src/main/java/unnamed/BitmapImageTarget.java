/*
 * Shows a loaded resource in an ImageView by casting it to Bitmap, so any other object type fails
 * with a ClassCastException.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapImageTarget extends ViewTarget {

    public BitmapImageTarget(ImageView view) {
        super(view);
    }

    @Override
    public void setResource(Object obj) {
        this.showBitmap((Bitmap) obj);
    }

    public void showBitmap(Bitmap bitmap) {
        ((ImageView) view).setImageBitmap(bitmap);
    }
}
