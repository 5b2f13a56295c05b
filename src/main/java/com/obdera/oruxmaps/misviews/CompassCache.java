/*
 * Draws a compass dial that turns with the device bearing. When a current and a target location
 * are both set, and one of two config flags is on, it also draws range rings with distance labels
 * and a marker for the target. onMeasure turns the square size into nested ring rectangles and a
 * working radius, and onDraw reads them. setCurrentPosition recomputes the labels, the target
 * direction and scaleRatio through updateDistanceLabels. setTargetPosition alone does not
 * recompute them; the next setCurrentPosition call does. Setting the current position redraws the
 * view, but setting the target does not.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

import unnamed.GeoUtils;
import unnamed.AppConfig;
import unnamed.WidgetStyle;

public class CompassCache extends View {
	/**
	 * Steps are in descending order. updateDistanceLabels walks them from the end, so it finds the
	 * smallest step larger than the distance.
	 */
	public final double[] scaleSteps = {100000.0, 50000.0, 10000.0, 5000.0, 1000.0, 500.0, 100.0, 50.0, 10.0, 5.0, 1.0};
	/**
	 * Scale factor read from the shared config; every pixel size below is a multiple of it.
	 */
	public final float density = Aplicacion.instance.config.velocity;;
	public final float strokeWidth = density*1.5f;
	public final float labelPadding = density*2;
	public final float centerRadius = density*5;
	public final float innerRadius = density*8;
	public final Rect textBounds = new Rect();
	public final RectF outerRect = new RectF();
	public final RectF middleRect = new RectF();
	public final RectF innerRect = new RectF();
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint darkFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint blackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Point center = new Point();
	public final PointF labelPosition = new PointF();
	public float bearing;
	public float radius;
	public Paint tickPaint;
	public Paint graduationPaint;
	public Paint textPaint;
	public Paint redPaint;
	public float textHeight;
	public Location currentLocation;
	public Location targetLocation;
	public double targetBearing;
	public boolean useImperialUnits;
	public Bitmap centerBitmap;
	public double scaleRatio;
	public String distanceLabel = "";
	public String halfDistanceLabel = "";

	public CompassCache(Context context) {
		super(context);
		initPaints();
	}

	public CompassCache(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public CompassCache(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public final void initPaints() {
		// Use a software layer if needed
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
			this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		// Init other properties
		setFocusable(true);
		Resources resources = Aplicacion.instance.getResources();
		centerBitmap = BitmapFactory.decodeResource(resources, R.drawable.drawable_centro_view);


		fillPaint.setColor(0xC038302B);
		fillPaint.setStyle(Paint.Style.FILL);

		darkFillPaint.setColor(0xFF564C46);
		darkFillPaint.setStyle(Paint.Style.FILL);

		blackFillPaint.setColor(0xFF000000);
		blackFillPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setFakeBoldText(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(density*12);

		// The height of "yY" spans both ascender and descender. It places the direction labels
		// below the top of the middle ring.
		textPaint.getTextBounds("yY", 0, 2, textBounds);
		textHeight = textBounds.height();

		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setColor(Color.WHITE);
		tickPaint.setStrokeWidth(strokeWidth);
		tickPaint.setStyle(Paint.Style.STROKE);

		graduationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		graduationPaint.setColor(0xFF564C46);
		graduationPaint.setStrokeWidth(density);
		graduationPaint.setStyle(Paint.Style.STROKE);

		redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		redPaint.setColor(Color.RED);
		redPaint.setStrokeWidth(density);
		redPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Returns the spec size for EXACTLY and AT_MOST modes, and a fixed 200 px when the parent
	 * leaves the size unspecified.
	 */
	public final int measureSize(int measureSpec) {
		int result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.UNSPECIFIED) {
			result = 200;
		} else {
			result = specSize;
		}
		return result;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureSize(widthMeasureSpec);
		int height = measureSize(heightMeasureSpec);
		// The smaller side is used for both dimensions, so the dial is always square.
		int size = Math.min(width, height);

		setMeasuredDimension(size, size);

		if (size > 0) {
			int cx = size / 2;
			int cy = cx;
			// Example with size 400 and density 2: the center is at 200, the outer radius is 196,
			// the middle ring is 190 and the inner ring is 154. After subtracting centerRadius,
			// radius is 144.
			float outerCircleRadius = Math.min(cx, cy) - labelPadding;
			center.set(cx, cy);
			radius = outerCircleRadius;

			outerRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

			radius -= density*3;
			middleRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

			radius -= density*18;
			innerRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

			// The remaining radius is the full-scale ring that matches distanceLabel in onDraw.
			radius -= centerRadius;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawOval(outerRect, darkFillPaint);
		canvas.drawOval(middleRect, blackFillPaint);

		// Half of radius; this is the half-scale ring that matches halfDistanceLabel.
		final float diameter = radius / 2;

		canvas.save();
		canvas.rotate(180 - bearing, center.x, center.y);
		{
			canvas.drawCircle(center.x, center.y, diameter, graduationPaint);
			canvas.drawCircle(center.x, center.y, radius, graduationPaint);

			canvas.drawLine(center.x, center.y - radius, center.x, center.y + radius, graduationPaint);
			canvas.drawLine(center.x - radius, center.y, center.x + radius, center.y, graduationPaint);

			// Draws 24 ticks on the outer edge, turning the canvas 15° after each one; restore
			// undoes the accumulated rotation.
			for (int n = -180; n < 180; n += 15) {
				canvas.drawLine(center.x, outerRect.top, center.x, outerRect.top + 5, tickPaint);
				canvas.rotate(15.0f, center.x, center.y);
			}
		}
		canvas.restore();


		canvas.save();
		canvas.rotate(-bearing, center.x, center.y);
		{
			for (int n = 0; n < 360; n += 45) {
				// n / 45 maps 0..315 to enum indexes 0..7. Each label is drawn at the top and then
				// rotated 45° clockwise, so with bearing 0 the order is N at the top, NE, E and so
				// on.
				String label = Direction.values()[n / 45].toString();
				float labelWidth = textPaint.measureText(label);
				labelPosition.set(center.x - labelWidth / 2, middleRect.top + textHeight + labelPadding);

				if ((n % 45) == 0) {
					canvas.drawText(label, labelPosition.x, labelPosition.y, textPaint);
				}

				canvas.rotate(45, center.x, center.y);
			}
		}
		canvas.restore();
		AppConfig ws = Aplicacion.instance.config;
		// Range labels and the target marker appear only when one of these two config flags is
		// set.
		if( ws.nightMode || ws.modal){
			float labelWidth = textPaint.measureText(distanceLabel);

			// Each label sits innerRadius below the top of its ring, centered horizontally.
			canvas.drawText(distanceLabel, center.x - labelWidth / 2, center.y - radius + innerRadius, textPaint);
			labelWidth = textPaint.measureText(halfDistanceLabel);
			canvas.drawText(halfDistanceLabel, center.x - labelWidth / 2, center.y - diameter + innerRadius, textPaint);

			if (currentLocation != null && targetLocation != null) {
				// Moving the origin to the center makes the following rotate and translate act
				// about the dial center.
				canvas.translate(center.x, center.y);
				canvas.drawCircle(0, 0, centerRadius, redPaint);
				canvas.drawCircle(0, 0, centerRadius, tickPaint);
				canvas.drawCircle(0, 0, innerRadius, tickPaint);

				canvas.rotate(-bearing, 0, 0);

				// Example: a distance of 320 on a 500 scale gives a ratio of 0.64, so the marker
				// sits at 0.64 of the full ring radius.
				float targetRadius = (float) scaleRatio * radius;
				// Turns a compass bearing (clockwise from north) into a math angle
				// (counterclockwise from east). y is negated because screen y grows downward.
				// Example: a targetBearing of 90 gives an angle of 0, so the marker is placed to
				// the right.
				double angle = (Math.PI / 180) * (90 - targetBearing);
				canvas.translate((float)(targetRadius * Math.cos(angle)), (float)-(targetRadius * Math.sin(angle)));

				// Cancels the earlier -bearing rotation so the bitmap is drawn upright, centered
				// on the marker point.
				canvas.rotate(bearing);
				canvas.drawBitmap(centerBitmap, -centerBitmap.getWidth() / 2.0f, -centerBitmap.getHeight() / 2.0f, null);
			}
		}
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
		// postInvalidate can be called from a non-UI thread.
		postInvalidate();
	}

	public void setTargetPosition(Location targetPosition) {
		this.targetLocation = targetPosition;
	}

	public void setCurrentPosition(Location currentPosition) {
		this.currentLocation = currentPosition;
		updateDistanceLabels();
		postInvalidate();
	}

	public final void updateDistanceLabels() {
		if (targetLocation != null && currentLocation != null) {
			double distance = GeoUtils.distance(
					targetLocation.getLatitude(),
					targetLocation.getLongitude(),
					currentLocation.getLatitude(),
					currentLocation.getLongitude()
					);
			double dir = GeoUtils.bearing(
					targetLocation.getLatitude(),
					targetLocation.getLongitude(),
					currentLocation.getLatitude(),
					currentLocation.getLongitude()
					);

			double scale1;
			double scale2;
			// The unit text taken from config is used whenever the converted distance is at least
			// 1.
			String unit = Aplicacion.instance.config.errorText;

			// Example with a config factor of 0.001: a distance of 800 gives 0.8, below 1, so 800
			// is kept and labeled "m" or converted to feet. A distance of 2500 becomes 2.5 in the
			// config unit.
			double scaledDistance = distance * Aplicacion.instance.config.alphaScale;

			// Below one configured unit, fall back to meters or feet
			if (scaledDistance < 1) {
				if (useImperialUnits) {
					distance *= 3.2808399;
					unit = "ft";
				} else {
					unit = "m";
				}
			} else {
				distance = scaledDistance;
			}

			// Example: 320 fails against 1, 5, 10, 50 and 100 and stops at 500, giving scale1 =
			// 500 and scale2 = 250. A distance of 100000 or more runs index below zero and falls
			// back to 1 and 0.5, so scaleRatio equals the distance itself.
			for (int index = scaleSteps.length - 1; true; index--) {
				if (index < 0) {
					scale1 = 1;
					scale2 = 0.5;
					break;
				}

				if (distance < scaleSteps[index]) {
					scale1 = scaleSteps[index];
					scale2 = scale1 / 2;
					break;
				}
			}

			// Labels for the full and half scale circles
			distanceLabel = String.format(Locale.getDefault(), "%.1f %s", scale1, unit);
			halfDistanceLabel = String.format(Locale.getDefault(), "%.1f %s", scale2, unit);
			targetBearing = dir;
			// A ratio below 1 keeps the marker inside the full-scale ring.
			scaleRatio = distance / scale1;
		}
	}

	/**
	 * Specifies the direction.
	 */
	public enum Direction {
		/**
		 * North.
		 */
		N,

		/**
		 * North-east.
		 */
		NE,

		/**
		 * East.
		 */
		E,

		/**
		 * South-east.
		 */
		SE,

		/**
		 * South.
		 */
		S,

		/**
		 * South-west.
		 */
		SW,

		/**
		 * West.
		 */
		W,

		/**
		 * North-west.
		 */
		NW;

		/**
		 * Returns a new array on each call, in declaration order.
		 */
		public static Direction[] allDirections() {
			return new Direction[]{
					N, NE, E, SE, S, SW, W, NW
			};
		}

	}
}
