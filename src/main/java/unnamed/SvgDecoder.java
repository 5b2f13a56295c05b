package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/** Reads SVG pictures, and draws them on bitmaps. */
public class SvgDecoder {

	public SvgDecoder() {
	}

	/**
	 * Draws the SVG read from in on a bitmap of width x height; 0 for either takes the picture's
	 * own size (or 256 when it has none). Null when the picture can't be read.
	 */
	public static Bitmap decode(InputStream in, float width, float height) {
		try {
			SVG svg = SVG.getFromInputStream(in);
			float w = width > 0 ? width : svg.getDocumentWidth();
			float h = height > 0 ? height : svg.getDocumentHeight();
			if (w <= 0) w = 256;
			if (h <= 0) h = 256;
			svg.setDocumentWidth(w);
			svg.setDocumentHeight(h);
			Bitmap b = Bitmap.createBitmap((int) Math.ceil(w), (int) Math.ceil(h), Bitmap.Config.ARGB_8888);
			svg.renderToCanvas(new Canvas(b));
			return b;
		} catch (Exception e) {
			return null;
		}
	}
}
