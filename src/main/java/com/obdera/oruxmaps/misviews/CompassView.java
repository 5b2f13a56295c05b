/*
 * Draws an instrument that combines a heading dial turned by bearing with an attitude disc. The
 * disc is an arc whose fill height follows pitch, rotated by roll and marked with a pitch ladder.
 * A roll scale is turned by rollDefault. The pitch ladder, the numeric scales and their inner
 * rings appear only when the view is physically large enough. onMeasure builds the concentric
 * rectangles, gradients and marker paths from the square size, and onDraw combines them with the
 * values stored by the setters. No setter invalidates the view, so the caller must request a
 * redraw. setBearing drops values whose gpsOriented flag differs from the mode set by
 * setGpsOriented.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

public class CompassView extends View {
	/**
	 * Scale factor read from the shared config; the pixel sizes below are multiples of it.
	 */
	public final float density = Aplicacion.instance.config.velocity;
	public final float labelPadding = density * 2;
	public final float tickLength = density * 3;
	
	public final Rect textBounds = new Rect();
	public final RectF outerRect = new RectF();
	public final RectF ringRect = new RectF();
	public final RectF tickRect = new RectF();
	public final RectF innerRect = new RectF();
	public final RectF smallRect = new RectF();
	public final RectF degreeRect = new RectF();
	public final RectF dialRect = new RectF();
	
	public final Paint bezelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint topShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint tickRedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);;
	
	public final Point center = new Point();
	public final Path pointerPath = new Path();
	public final Path topMarkerPath = new Path();
	public final Path arcPath = new Path();
	public final PointF labelPos = new PointF();
	public final PointF headingLabelPos2 = new PointF();
	
	public float outerRadius;
	public boolean gpsOriented;
	public float bearing;
	public float pitch;
	public float roll;
	public float rollDefault;
	public boolean showScaleLabels;
	public Paint shadowPaint;
	
	
	
	public float smallLabelHeight;
	public Paint labelPaint;
	public Paint headingLabelPaint;
	public float largeLabelHeight;
	public Paint tickPaint;
	public Paint minorTickPaint;
	public Paint dialPaint;
	public Paint arcPaint;

	public CompassView(Context context) {
		super(context);
		initPaints();
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public final void initPaints() {
		// Use a software layer if needed
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
			// Before API 28, hardware acceleration does not draw shadow layers on paths, and
			// shadowPaint uses one.
			this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		// Init other properties
		setFocusable(true);
		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(0xFF000000);
		shadowPaint.setAlpha(200);
		shadowPaint.setStrokeWidth(labelPadding);
		shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		shadowPaint.setShadowLayer(labelPadding, labelPadding, labelPadding, Color.WHITE);
		
		bezelPaint.setColor(0xC038302B);
		bezelPaint.setStyle(Paint.Style.FILL);

		ringPaint.setColor(0xFF564C46);
		ringPaint.setStyle(Paint.Style.FILL);

		accentPaint.setColor(0xFFE5352D);
		accentPaint.setStyle(Paint.Style.FILL);
		
		tickRedPaint.setColor(0xFFECEDED);
		tickRedPaint.setStyle(Paint.Style.FILL);
		
		grayPaint.setColor(0xFF564C46);
		grayPaint.setStyle(Paint.Style.FILL);
		
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.BLACK);
		labelPaint.setFakeBoldText(true);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setTextSize(density * 9);
		
		headingLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		headingLabelPaint.setColor(Color.WHITE);
		headingLabelPaint.setFakeBoldText(true);
		headingLabelPaint.setTextAlign(Paint.Align.LEFT);
		headingLabelPaint.setTextSize(density * 12);

		// textBounds is reused for both measurements; only the resulting heights are kept.
		labelPaint.getTextBounds("yY", 0, 2, textBounds);
		smallLabelHeight = textBounds.height();

		headingLabelPaint.getTextBounds("yY", 0, 2, textBounds);
		largeLabelHeight = textBounds.height();

		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setColor(Color.WHITE);
		tickPaint.setStrokeWidth(density);
		tickPaint.setStyle(Paint.Style.STROKE);

		// A copy of tickPaint with the same stroke width and style; only the color changes.
		minorTickPaint = new Paint(tickPaint);
		minorTickPaint.setColor(Color.BLACK);
		
		dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dialPaint.setColor(0xFFF6F6F6);
		
		// The arc shader is assigned in onMeasure, because the gradient depends on dialRect.
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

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
		int size = Math.min(width, height);

		setMeasuredDimension(size, size);

		if (size > 0) {
			int cx = size / 2;
			int cy = cx;
			// Example with size 400 and density 2: outer 192, ring 180, tick 174, inner 138 and
			// small 132. When labels are shown, degree is 108 and dial is 84; otherwise both stay
			// at 132.
			float outerCircleRadius = Math.min(cx, cy) - density * 4;

			center.set(cx, cy);
			outerRadius = outerCircleRadius;

			outerRect.set(center.x - outerRadius, center.y - outerRadius, center.x + outerRadius, center.y + outerRadius);

			// outerRadius keeps the bezel radius; the inner rings shrink from it
			float radius = outerRadius - density * 6;
			ringRect.set(center.x - radius, center.y - radius, 
					center.x + radius, center.y + radius);

			radius -= density*3;
			tickRect.set(center.x - radius, center.y - radius, 
					center.x + radius, center.y + radius);
			
			radius -= density*18;
			innerRect.set(center.x - radius, center.y - radius,
					center.x + radius, center.y + radius);
			radius -= density * 3;

			smallRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

			// Converts the small ring's diameter from pixels to millimetres. Example: 264 px at
			// 320 dpi is about 21 mm, which is over 10, so labels are shown. The flag also decides
			// whether two 12-density bands are cut out for degreeRect and dialRect.
			showScaleLabels = (smallRect.right - smallRect.left) * 25.4 / (Aplicacion.instance.getResources().getDisplayMetrics().densityDpi) > 10;
			if (showScaleLabels) {
				radius -= density * 12;
			}
			degreeRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
			
			if(showScaleLabels){
				radius -= density * 12;
			}
			dialRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
			
			// Both gradients use the coordinates of their rectangles, so they are rebuilt whenever
			// the size is measured.
			LinearGradient lg = new LinearGradient(center.x, tickRect.top, center.x , tickRect.bottom, 
					0xFFE5352D, 0xFF98151B, Shader.TileMode.CLAMP);
			topShadePaint.setShader(lg);
			
			
			LinearGradient lg3 = new LinearGradient(center.x, dialRect.top, center.x , dialRect.bottom, 
					0xFF38B5E4, 0xFF298AB0, Shader.TileMode.CLAMP);
			arcPaint.setShader(lg3);
			

			// A triangle 12 density units wide at the outer edge, with its tip 12 units inward.
			float up = 6f * density;
			topMarkerPath.reset();
			topMarkerPath.moveTo(center.x - up, outerRect.top);
			topMarkerPath.lineTo(center.x + up, outerRect.top);
			topMarkerPath.lineTo(center.x, outerRect.top + 12f * density);
			topMarkerPath.lineTo(center.x - up, outerRect.top);
		
			// A small triangle whose tip touches the dial's top edge and whose base lies
			// tickLength below it.
			pointerPath.reset();
			pointerPath.moveTo(center.x, dialRect.top);
			pointerPath.lineTo(center.x + tickLength, dialRect.top + tickLength);
			pointerPath.lineTo(center.x - tickLength, dialRect.top + tickLength);
			pointerPath.lineTo(center.x, dialRect.top);
			
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// fondo
		float dialRadius = dialRect.height()/2;
		canvas.drawOval(outerRect, bezelPaint);
		canvas.drawOval(ringRect, ringPaint);
		
		
		canvas.drawOval(tickRect, topShadePaint);
		canvas.drawOval(innerRect, accentPaint);
		
		// zona roja y gris
		if(showScaleLabels){
			canvas.drawOval(smallRect, tickRedPaint);
			canvas.drawOval(degreeRect, grayPaint);
		}
		
		arcPath.reset();
		// Android arcs start at 3 o'clock and run clockwise. With pitch 0 the arc covers the lower
		// half. With pitch 30 it starts at -30 and sweeps 240, raising the fill by 30° on each
		// side. A pitch of 90 fills the whole disc and -90 fills nothing.
		arcPath.addArc(dialRect, -pitch, 180f+2*pitch);
		canvas.save();
		canvas.rotate(roll, center.x, center.y);
		{
			// fondo central 
			
			canvas.drawOval(dialRect,dialPaint);
			canvas.drawPath(arcPath, arcPaint);
		}
		canvas.restore();
		
		
		

		if(showScaleLabels){
			canvas.save();
			canvas.rotate(roll,center.x,center.y);
			
			float off= outerRadius/3;
			float off2= outerRadius/4;
			float offRayaIni = center.x - off;
			float offRayaFin = center.x + off;
			float offRayaIni2 = center.x - off2;
			float offRayaFin2 = center.x + off2;
			
			float pitchOffset = (float)(dialRadius * Math.cos(Math.toRadians(90f-pitch)));
			float pixIni = center.y-pitchOffset;
			// Pixels per ladder degree: 45 degrees span the dial radius.
			float gradosPonull = dialRect.height()/2/45;
			
			
			int offsetAng=-90;
			// Walks 19 rungs from +90 to -90 in steps of 10, with positive values below the
			// horizon. Rungs within one label height of the dial edge are skipped. Even multiples
			// of 20 are long, with a half-length of outerRadius / 3, and the others are short.
			for(int i=90;i>=offsetAng;i-=10){
				float y = pixIni + i*gradosPonull;
				if (y < dialRect.top+smallLabelHeight || y > dialRect.bottom-smallLabelHeight) continue;	 
				int numGradosPar = i/10;
				if(numGradosPar % 2 ==0)
					canvas.drawLine(offRayaIni, y, offRayaFin, y, minorTickPaint);	
				else
					canvas.drawLine(offRayaIni2, y, offRayaFin2, y, minorTickPaint);
				if (i == 0) {
					// The field holds the negated input, so -pitch shows the value that was passed
					// to setPitch.
					String pitchLabel = String.format(Aplicacion.systemLocale, "%.1f\u00ba", -pitch);
					float labelX = labelPaint.measureText(pitchLabel);
					float labelY = y;
					labelY -=4;
					canvas.drawText(pitchLabel, center.x-labelX/2, labelY, labelPaint);
				}
			}
		
			canvas.drawPath(pointerPath, shadowPaint);
			canvas.restore();
		}
		


		canvas.save();
		// Turning by 180° after rollDefault places the labels as follows: "0" at the top, "90" at
		// the left, "-90" at the right and "180" at the bottom.
		canvas.rotate(-rollDefault, center.x, center.y);
		canvas.drawPath(topMarkerPath, shadowPaint);
		canvas.rotate(180f, center.x, center.y);

		// Set to white only for this scale and restored to black afterwards, because the other
		// numeric labels use black.
		labelPaint.setColor(Color.WHITE);
		for (int n = -180; n < 180; n += 15) {
			if (showScaleLabels && (n % 30) == 0) {
				String label = String.valueOf(n*-1);
				float labelWidth = labelPaint.measureText(label);

				labelPos.set(center.x - labelWidth / 2, degreeRect.top + smallLabelHeight);
				canvas.drawText(label, labelPos.x, labelPos.y, labelPaint);
			}

			// Each tick runs 3 px outward from the dial edge, every 15°.
			canvas.drawLine(center.x, dialRect.top, center.x, dialRect.top - 3, tickPaint);
			canvas.rotate(15.0f, center.x, center.y);
		}
		labelPaint.setColor(Color.BLACK);
		

		canvas.restore();
		
		canvas.save();
		// Heading numbers every 30° from 0 to 330, rotating with -bearing so that 0 follows north;
		// the ticks are drawn every 15°.
		canvas.rotate(-bearing, center.x, center.y);
		for (int n = 0; n < 360; n += 15) {
			if (showScaleLabels && (n % 30) == 0) {
				String label = String.valueOf(n);
				float labelWidth = labelPaint.measureText(label);

				labelPos.set(center.x - labelWidth / 2, smallRect.top + smallLabelHeight);
				canvas.drawText(label, labelPos.x, labelPos.y, labelPaint);
			}

			if (showScaleLabels) {
				canvas.drawLine(center.x, innerRect.top, center.x, innerRect.top + tickLength, minorTickPaint);
			}

			canvas.drawLine(center.x, ringRect.top, center.x, ringRect.top + tickLength, tickPaint);
			canvas.rotate(15.0f, center.x, center.y);
		}

		canvas.restore();

		canvas.save();
		// Another 24 ticks, 5 px long, on the ring edge; the 180° offset is a multiple of 15, so
		// they fall on the same angles.
		canvas.rotate(180 - bearing, center.x, center.y);
		{
			for (int n = -180; n < 180; n += 15) {
				canvas.drawLine(center.x, ringRect.top, center.x, ringRect.top + 5, tickPaint);
				canvas.rotate(15.0f, center.x, center.y);
			}
		}
		canvas.restore();

		canvas.save();
		canvas.rotate(-bearing, center.x, center.y);
		for (int n = 0; n < 360; n += 45) {
			String label = Direction.values()[n / 45].toString();
			float labelWidth = headingLabelPaint.measureText(label);
			// Places the cardinal and intercardinal labels just inside the top of tickRect,
			// starting with N at the top when bearing is 0.
			headingLabelPos2.set(center.x - labelWidth / 2, tickRect.top + largeLabelHeight + labelPadding);

			if ((n % 45) == 0) {
				canvas.drawText(label, headingLabelPos2.x, headingLabelPos2.y, headingLabelPaint);
			}

			canvas.rotate(45, center.x, center.y);
		}
		canvas.restore();

		// The center dot radius is in raw pixels and is not scaled by density.
		canvas.drawCircle(center.x, center.y, 4.0f, tickPaint);

	}

	/**
	 * A bearing is accepted only when its source flag matches the current mode; values from the
	 * other source are dropped.
	 */
	public void setBearing(float bearing, boolean gpsOriented) {
		if (gpsOriented == this.gpsOriented)
			this.bearing = bearing;
	}

	public void setPitch(float pitch) {
		// Stored negated, so after setPitch(10), getPitch returns -10 and the arc rises by 10°.
		this.pitch = -pitch;

	}
	
	public float getPitch() {
		return pitch;

	}
	
	public void setRoll(float roll) {
		this.roll = roll;

	}
	
	public void setRollDef(float roll) {
		this.rollDefault = roll;

	}
	
	public float getRoll() {
		return roll;

	}
	
	public float getBearing(){
		return this.bearing;
	}

	public void setGpsOriented(boolean gpsOriented) {
		this.gpsOriented = gpsOriented;
	}

	public boolean getGpsOriented() {
		return this.gpsOriented;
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
			return new Direction[] {
					N, NE, E, SE, S, SW, W, NW
			};
		}

	}
}
