package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A drawable held as a resource of the image loader; nothing to give back on recycle.
 */
public class DrawableResource implements Resource<Drawable> {

    private final Drawable drawable;

    public DrawableResource(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public Drawable get() {
        return drawable;
    }

    @Override
    public void recycle() {
    }
}
