/* Stand-in for the Mapsforge Android graphic factory (renamed): makes paints backed by android.graphics.Paint and resolves named colours. */
package unnamed;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

public class GraphicsFactory extends Context2 {

	public static final GraphicsFactory INSTANCE = new GraphicsFactory();

	public GraphicsFactory() {
		super(null, null);
	}

	public RenderBridge createPaint() {
		return new PaintBridge();
	}

	public int getColor(ColorName color) {
		switch (color) {
			case BLACK:
				return Color.BLACK;
			case BLUE:
				return Color.BLUE;
			case GREEN:
				return Color.GREEN;
			case RED:
				return Color.RED;
			case TRANSPARENT:
				return Color.TRANSPARENT;
			default:
				return Color.WHITE;
		}
	}

	/** A paint: the setters the map layers use act on an android Paint; the GL lookups have nothing to find. */
	public static class PaintBridge implements RenderBridge {

		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		@Override
		public int getAttribLocation(String name) {
			return -1;
		}

		@Override
		public float getDepth() {
			return 0;
		}

		@Override
		public DoubleRect getTexture(String name) {
			return null;
		}

		@Override
		public int getUniformLocation(String name) {
			return -1;
		}

		/** The colour (ARGB). */
		@Override
		public void setRenderMode(int mode) {
			paint.setColor(mode);
		}

		/** The dash intervals of a stroke. */
		@Override
		public void setColors(float[] values) {
			paint.setPathEffect(values == null ? null : new DashPathEffect(values, 0));
		}

		@Override
		public void setSampler(Sampler sampler, FontStyle fontStyle) {
			Typeface family = sampler == Sampler.MONOSPACE ? Typeface.MONOSPACE
					: sampler == Sampler.SERIF ? Typeface.SERIF : Typeface.SANS_SERIF;
			// The fontStyle argument is ignored, so every typeface is made NORMAL. Mapsforge's
			// Android paint makes it bold or italic as the style asks.
			paint.setTypeface(Typeface.create(family, Typeface.NORMAL));
		}

		@Override
		public void setLight(Alignment alignment) {
			paint.setTextAlign(alignment == Alignment.LEFT ? Paint.Align.LEFT
					: alignment == Alignment.RIGHT ? Paint.Align.RIGHT : Paint.Align.CENTER);
		}

		/** The stroke width. */
		@Override
		public void setSpecular(float value) {
			paint.setStrokeWidth(value);
		}

		@Override
		public void setOpacity(float value) {
			paint.setAlpha(Math.round(Math.max(0, Math.min(1, value)) * 255));
		}

		@Override
		public boolean isEnabled() {
			return paint.getAlpha() != 0;
		}

		@Override
		public void setFog(ColorName colorName) {
			paint.setColor(INSTANCE.getColor(colorName));
		}

		@Override
		public void setShadow(Shadow shadow) {
			paint.setStrokeCap(shadow == Shadow.ROUND ? Paint.Cap.ROUND : shadow == Shadow.SQUARE ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
		}

		@Override
		public boolean isDirty() {
			return false;
		}

		/** Fill or stroke. */
		@Override
		public void setCamera(Camera camera) {
			paint.setStyle(camera == Camera.STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
		}

		@Override
		public void setMatrix(Matrix2 matrix) {
		}

		@Override
		public void setMaterial(Material material) {
			paint.setStrokeJoin(material == Material.BEVEL ? Paint.Join.BEVEL : material == Material.MITER ? Paint.Join.MITER : Paint.Join.ROUND);
		}

		@Override
		public void setTransform(Point2D transform) {
		}
	}
}
