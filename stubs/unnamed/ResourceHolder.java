/*
 * Stand-in for the Mapsforge Android map view (renamed): a view that keeps a centre and zoom, pans
 * under a finger, and draws its layers (track lines, markers) in the Web Mercator projection around
 * that centre on a plain background. No map tiles are rendered.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ResourceHolder extends View {

	public final Model model;
	public final LayerManager layerManager = new LayerManager();
	private float lastX, lastY;

	public ResourceHolder(Context context) {
		this(context, null);
	}

	public ResourceHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		model = new Model(getResources().getDisplayMetrics().density);
		model.tileSource.addObserver(this::postInvalidate);
	}

	public Model getModel() {
		return model;
	}

	public LayerManager getLayerManager() {
		return layerManager;
	}

	public void setCenter(LatLon center) {
		model.tileSource.setCenterAndZoom(center.latitude, center.longitude, model.tileSource.zoom);
	}

	public void setZoomLevel(byte zoomLevel) {
		model.tileSource.setZoom(zoomLevel);
	}

	public void setZoomLevelMin(byte zoomLevel) {
		model.tileSource.min = zoomLevel;
		model.tileSource.setZoom(model.tileSource.zoom);
	}

	public void setZoomLevelMax(byte zoomLevel) {
		model.tileSource.max = zoomLevel;
		model.tileSource.setZoom(model.tileSource.zoom);
	}

	/** Drops the layers. */
	public void release() {
		layerManager.layers.clear();
		postInvalidate();
	}

	public void close() {
		release();
	}

	/** Pixel position in this view of a geographic position (x, y into out). */
	public void toPixels(double latitude, double longitude, float[] out) {
		Position p = model.tileSource;
		double scale = p.worldSize();
		out[0] = (float) ((Position.mercatorX(longitude) - Position.mercatorX(p.longitude)) * scale + getWidth() / 2.0);
		out[1] = (float) ((Position.mercatorY(latitude) - Position.mercatorY(p.latitude)) * scale + getHeight() / 2.0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(242, 239, 233));
		for (Object layer : new ArrayList<>(layerManager.layers)) {
			if (layer instanceof Layer) ((Layer) layer).draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				model.tileSource.scrollBy(lastX - event.getX(), lastY - event.getY());
				lastX = event.getX();
				lastY = event.getY();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/** The view's state: its position, its display settings and its frame settings. */
	public static class Model {

		public final Position tileSource;
		public final Display tileCache;
		public final Frame tileStore = new Frame();

		public Model(float density) {
			tileCache = new Display(density);
			tileSource = new Position(tileCache.getSource());
		}
	}

	public static class Display {

		private final float scaleFactor;

		public Display(float scaleFactor) {
			this.scaleFactor = scaleFactor;
		}

		/** The tile size in pixels. */
		public int getSource() {
			return Math.round(256 * scaleFactor);
		}

		public float getScaleFactor() {
			return scaleFactor;
		}
	}

	public static class Frame {

		/** How much larger than the view the drawn frame is. */
		public float getLimit() {
			return 1.2f;
		}
	}

	public class LayerManager {

		public final List<Object> layers = new ArrayList<Object>() {
			@Override
			public boolean add(Object layer) {
				boolean added = super.add(layer);
				postInvalidate();
				return added;
			}
		};

		public List<Object> getLayers() {
			return layers;
		}

		public void redrawLayers() {
			postInvalidate();
		}
	}

	/** Centre and zoom of a view; observers run after each change. */
	public static class Position implements Listener2 {

		public final int tileSize;
		public double latitude;
		public double longitude;
		public double zoom;
		public byte min = 0;
		public byte max = 22;
		public Geometry2 pivot;
		private final List<Runnable> observers = new ArrayList<>();

		public Position(int tileSize) {
			this.tileSize = tileSize;
		}

		static double mercatorX(double longitude) {
			return (longitude + 180) / 360;
		}

		static double mercatorY(double latitude) {
			double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
			double sin = Math.sin(Math.toRadians(lat));
			return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		}

		/** The width of the whole world in pixels at the current zoom. */
		double worldSize() {
			return tileSize * Math.pow(2, zoom);
		}

		public void addObserver(Runnable observer) {
			observers.add(observer);
		}

		public void removeObserver(Runnable observer) {
			observers.remove(observer);
		}

		public void setCenterAndZoom(double latitude, double longitude, double zoom) {
			double z = Math.max(min, Math.min(max, zoom));
			if (latitude == this.latitude && longitude == this.longitude && z == this.zoom) return;
			this.latitude = latitude;
			this.longitude = longitude;
			this.zoom = z;
			for (Runnable r : new ArrayList<>(observers)) r.run();
		}

		@Override
		public double getZoom() {
			return zoom;
		}

		@Override
		public byte getZoomLevel() {
			return (byte) Math.round(zoom);
		}

		@Override
		public byte getZoomLevelMax() {
			return max;
		}

		@Override
		public byte getZoomLevelMin() {
			return min;
		}

		@Override
		public void setZoom(double zoom) {
			setCenterAndZoom(latitude, longitude, zoom);
		}

		@Override
		public void zoomBy(byte levels) {
			setZoom(zoom + levels);
		}

		@Override
		public void setPivot(Geometry2 pivot) {
			this.pivot = pivot;
		}

		@Override
		public void moveCenterAndZoom(double moveHorizontal, double moveVertical, byte zoomLevelDiff) {
			double scale = worldSize();
			double x = mercatorX(longitude) - moveHorizontal / scale;
			double y = mercatorY(latitude) - moveVertical / scale;
			double lon = x * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
			setCenterAndZoom(lat, lon, zoom + zoomLevelDiff);
		}

		/** Moves the centre by the given pixels (positive: the map content moves left and up). */
		@Override
		public void scrollBy(double moveHorizontal, double moveVertical) {
			moveCenterAndZoom(-moveHorizontal, -moveVertical, (byte) 0);
		}
	}
}
