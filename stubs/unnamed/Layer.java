/* Stand-in for the Mapsforge Layer (renamed): something drawn on a map view, in the view's projection. */
package unnamed;

import android.graphics.Canvas;

public interface Layer {

	/** Draws the layer on the canvas of the view; a layer with nothing of its own to show draws nothing. */
	default void draw(Canvas canvas, ResourceHolder view) {
	}
}
