package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Round marker at an end of a measured line: a white ring around a red dot. Its radius is given in
 * density-independent pixels and kept at that screen size whatever the map zoom.
 */
public class EndpointMarker {
	public final float radiusDp;
	public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	public float radius;
	public float scale = 1f;

	public EndpointMarker(float radiusDp) {
		this.radiusDp = radiusDp;
		fill.setColor(Color.RED);
		fill.setStyle(Paint.Style.FILL);
		ring.setColor(Color.WHITE);
		ring.setStyle(Paint.Style.STROKE);
		setScale(1f);
	}

	/** zoom is the image zoom of the canvas the marker is drawn on. */
	public void setScale(float zoom) {
		this.scale = zoom;
		// A 16 dp marker at density 2 and zoom 2 has a radius of 8 canvas pixels: 32 screen
		// pixels across.
		radius = radiusDp * Aplicacion.instance.config.density / zoom / 2f;
		ring.setStrokeWidth(radius / 3f);
	}

	public void draw(Canvas canvas, float x, float y) {
		canvas.drawCircle(x, y, radius, fill);
		canvas.drawCircle(x, y, radius, ring);
	}
}
