package unnamed;

/**
 * A decoded resource held by the image loader (bitmap, drawable, SVG...): get it, and give it
 * back with recycle when it is no longer drawn.
 */
public interface Resource<T> {

    T get();

    void recycle();
}
