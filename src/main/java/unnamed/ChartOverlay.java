/*
 * Contract for a chart layer that attaches to a host, draws itself into a canvas, and reports its
 * height.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface ChartOverlay {
	void attach(ChartHost host);
	void draw(Canvas canvas, Paint paint, int width, int height, int chartHeight);
	int getHeight();
}
