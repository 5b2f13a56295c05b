/* Stand-in for the Mapsforge Polyline (renamed): a line through geographic points, stroked with the given paint. */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class PolylineLayer implements Layer {

	public final RenderBridge paint;
	public final GraphicsFactory factory;
	public final List<LatLon> points = new ArrayList<>();

	public PolylineLayer(RenderBridge paint, GraphicsFactory factory) {
		this.paint = paint;
		this.factory = factory;
	}

	public void setPoints(List<LatLon> points) {
		this.points.clear();
		this.points.addAll(points);
	}

	@Override
	public void draw(Canvas canvas, ResourceHolder view) {
		if (points.size() < 2) return;
		// Non-PaintBridge paints are ignored here for a default Paint; Mapsforge strokes with the
		// given paint.
		Paint p = paint instanceof GraphicsFactory.PaintBridge ? ((GraphicsFactory.PaintBridge) paint).paint : new Paint();
		Path path = new Path();
		float[] xy = new float[2];
		for (int i = 0; i < points.size(); i++) {
			LatLon ll = points.get(i);
			view.toPixels(ll.latitude, ll.longitude, xy);
			if (i == 0) path.moveTo(xy[0], xy[1]);
			else path.lineTo(xy[0], xy[1]);
		}
		canvas.drawPath(path, p);
	}
}
