package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Draws the circle around the GPS cursor: a ring of fixed screen size in the chosen colour.
 */
public class CursorRenderer {
	public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final int[] pixel = {0, 0};
	public float zoom = 1f;

	public CursorRenderer() {
		ringPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void setZoomLevel(float zoom) {
		this.zoom = zoom;
	}

	/** Map pixel of (lat, lon) through cf, into xy. */
	public void project(CoefficientProvider cf, double lat, double lon, float[] xy) {
		cf.getTransformedInts(lat, lon, pixel);
		xy[0] = pixel[0];
		xy[1] = pixel[1];
	}

	/**
	 * Draws at (x, y) canvas pixels. color is the ARGB of the ring, scale the image zoom of the
	 * canvas; filled adds a translucent disc inside the ring. The ring is round, so the projected
	 * point and the angles don't change it.
	 */
	public void draw(int x, int y, float[] target, Canvas canvas, float mapAngle, float rotation, int color, float scale, boolean filled) {
		float density = Aplicacion.instance.config.density;
		// 40 dp on screen whatever the zoom: at zoom 2 and density 2 the radius is 40 canvas px.
		float radius = 40f * density / scale;
		ringPaint.setColor(color);
		ringPaint.setStrokeWidth(2f * density / scale);
		if (filled) {
			fillPaint.setColor(color);
			// A quarter of the ring's alpha
			fillPaint.setAlpha(((color >>> 24) & 0xFF) / 4);
			canvas.drawCircle(x, y, radius, fillPaint);
		}
		canvas.drawCircle(x, y, radius, ringPaint);
	}
}
