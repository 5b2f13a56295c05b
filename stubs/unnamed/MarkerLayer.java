/* Stand-in for a Mapsforge layer of markers (renamed): draws each item's icon centred on its position plus its offset. */
package unnamed;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class MarkerLayer implements Layer {

	public final List<OverlayItem> items = new ArrayList<>();

	@Override
	public void draw(Canvas canvas, ResourceHolder view) {
		float[] xy = new float[2];
		for (OverlayItem item : items) {
			if (item.icon == null || item.icon.bitmap == null) continue;
			view.toPixels(item.position.latitude, item.position.longitude, xy);
			float left = xy[0] + item.horizontalOffset - item.icon.getWidth() / 2f;
			float top = xy[1] + item.verticalOffset - item.icon.getHeight() / 2f;
			canvas.drawBitmap(item.icon.bitmap, left, top, null);
		}
	}
}
