package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Implements the load-start, failure, ready and destroy callbacks as empty methods, so subclasses
 * override only those they need.
 */
public abstract class EmptyImageTarget implements ImageTarget {

    @Override
    public void onLoadStarted(Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(Drawable error) {

    }

    @Override
    public void onResourceReady(Drawable resource) {

    }

    @Override
    public void onDestroy() {

    }

}
