/*
 * Callback that receives a new position and size as four floats.
 */
package unnamed;

public interface BoundsListener {
    void onBoundsChanged(float x, float y, float width, float height);
}
