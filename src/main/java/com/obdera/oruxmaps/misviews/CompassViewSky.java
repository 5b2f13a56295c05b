/*
 * Draws a square satellite sky plot on a compass face. onMeasure sizes the view and derives the
 * center, three concentric oval bounds and the plot radius that onDraw then uses; initPaints, run
 * by every constructor, prepares the paints. onDraw turns the grid and the N-to-NW labels by the
 * current bearing, then places each satellite from setData by azimuth and elevation, skipping
 * constellations switched off in the enabled array. None of the setters calls invalidate, so
 * callers must request the redraw.
 */
package com.obdera.oruxmaps.misviews;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

import unnamed.SatelliteInfo;

public class CompassViewSky extends View {
	/**
	 * Degrees-to-radians factor (pi/180), applied to elevation and azimuth.
	 */
	private static final double TO_RAD = 0.017453292519943295;

	public Paint needlePaint;
	public Paint dotPaint;
	public Paint strokePaint;
	public Paint labelPaint;
	public Paint markerTextPaint;
	public float labelHeight;

	/**
	 * Every size below is in pixels, scaled from dp by this display density.
	 */
	public final float density=Aplicacion.instance.config.density;
	public final float strokeWidth=1.5f*density;
	public final float margin=2*density;
	public final float dotRadius=5*density;
	public final float markerRadius=8*density;
	public final float textOffset=18*density;
	public final Rect textBounds=new Rect();
	public final RectF outerBounds=new RectF();
	public final RectF middleBounds=new RectF();
	public final RectF innerBounds=new RectF();
	public final Paint backgroundPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint faceFillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint darkFillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Point center=new Point();

	public enum CompassDirection {N,NE,E,SE,S,SW,W,NW}
	
	public float radius;
	public final PointF labelPosition = new PointF();
	/**
	 * Indexed by each satellite's constellation.index; kept by reference from setData, not copied,
	 * and must be set and long enough before any entry in sources is drawn.
	 */
	public boolean[] enabled;
	/**
	 * Degrees; onDraw turns labels and satellites by its negative, so the direction of the current
	 * bearing ends up at the top.
	 */
	public float bearing;
	public boolean gpsOriented;
	/**
	 * Raw list of SatelliteInfo entries; onDraw compares each one only with the entry just before
	 * it, so repeats are skipped only when adjacent.
	 */
	public final List sources = new ArrayList();

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawOval(outerBounds,faceFillPaint);
		canvas.drawOval(middleBounds,darkFillPaint);
		
			// Grid circles at half the plot radius (elevation 60, since cos 60 is 0.5) and at the
			// full radius (elevation 0), plus a cross; the grid repeats every 15 degrees, so the
			// extra 180 in the rotation has no visible effect.
			float pes=radius/2;
			canvas.save();
			canvas.rotate(180-bearing, center.x , center.y);
			canvas.drawCircle(center.x, center.y, pes, needlePaint);
			canvas.drawCircle(center.x, center.y, radius, needlePaint);
			canvas.drawLine(center.x, center.y-radius, center.x, center.y+radius, needlePaint);
			canvas.drawLine(center.x-radius, center.y, center.x+radius, center.y, needlePaint);
			// 24 passes of 15 degrees make one full turn, putting a 5-pixel tick, not scaled by
			// density, every 15 degrees on the outer edge.
			for(int i = -180; i < 180; i += 15) {
				canvas.drawLine(center.x, outerBounds.top, center.x, outerBounds.top + 5, strokePaint);
				canvas.rotate(15, center.x, center.y);
			}			
			
			canvas.restore();
			
			canvas.save();
			canvas.rotate(-bearing, center.x , center.y);
			// Eight passes, one per CompassDirection in declaration order, each turned 45 degrees
			// further, so NE sits 45 degrees clockwise from N.
			for(int ipes = 0; ipes < 360; ipes+=45) {
				CompassDirection dir = CompassDirection.values()[ipes/45];
				String text = dir.toString();
				float width = labelPaint.measureText(text);
				// Baseline one text height plus margin below the top of middleBounds, centered
				// horizontally, so labels fall in the 18 dp band between middleBounds and
				// innerBounds.
				labelPosition.set(center.x - width / 2.0f, middleBounds.top + labelHeight + margin);
				if((ipes % 45)==0) {
					canvas.drawText(text, labelPosition.x, labelPosition.y, labelPaint);
				}
				canvas.rotate(45, center.x, center.y);
			}
			canvas.restore();
			// Left translated and rotated until onDraw returns; satellite coordinates below are
			// relative to the center, in a frame turned by -bearing like the labels.
			canvas.translate(center.x, center.y);
			canvas.rotate(-bearing, 0, 0);			
			SatelliteInfo toi=null;
			for(Object object : sources) {
				final SatelliteInfo source = (SatelliteInfo) object;
				// skip an entry whose prn repeats the previous one
				if(enabled[source.constellation.index] && (toi==null || toi.prn!=source.prn)) {
					// Distance from the center is radius*cos(elevation): elevation 0 lands on the
					// outer grid circle, 90 on the center, 60 on the half-radius circle.
					float fpes = radius* (float)cos(source.getElevation() * TO_RAD);
					// Converts azimuth, clockwise from north, into a math angle; with dy negated
					// because screen y grows downward, azimuth 0 gives (0, -fpes), straight up,
					// and azimuth 90 gives (fpes, 0), to the right.
					double angle = (90.0 - source.getAzimuth()) * TO_RAD;
					float dx = (float)(fpes * cos(angle)),
					      dy = -(float)(fpes * sin(angle));
					dotPaint.setColor(source.constellation.color);
					canvas.drawCircle(dx, dy, dotRadius, dotPaint);
					// A positive SNR adds a white outline to the dot, and a satellite used in the
					// fix gets an extra ring of markerRadius.
					if(source.getSnr()>0)
						canvas.drawCircle(dx, dy, dotRadius, strokePaint);
					if(source.isUsedInFix()) {
						canvas.drawCircle(dx, dy, markerRadius, strokePaint);
					}
					
					// Turning back by bearing around the dot keeps the PRN upright; the reverse
					// turn restores the shared frame for the next satellite.
					canvas.rotate(bearing, dx, dy);
					canvas.drawText(String.valueOf(source.getPrn()), dx, dy+textOffset, markerTextPaint);
					canvas.rotate(-bearing, dx, dy);
				}
				// Updated for skipped and disabled entries too, so the check above always compares
				// against the list's previous element.
				toi=source;
			}

	}// onDraw 	

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Square view: the smaller side wins.
		int size = Math.min(resolveSize(widthMeasureSpec), resolveSize(heightMeasureSpec));
		setMeasuredDimension(size, size);
		// A zero size keeps the center, radius and bounds from the previous measure.
		if (size > 0) {
			center.set(size / 2, size / 2);
			radius = Math.min(center.x, center.y) - margin;
			outerBounds.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
			radius -= density * 3;
			middleBounds.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
			radius -= 18*density;
			innerBounds.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
			// Reserving dotRadius keeps dots at elevation 0 inside innerBounds: at density 1 and
			// size 200 the radii come out outer 98, middle 95, inner 77 and plot 72, and 72 + 5 =
			// 77.
			radius-= dotRadius;
		}
	}	

	public final int resolveSize(int spec) {
		int mode = MeasureSpec.getMode(spec);
		int size = MeasureSpec.getSize(spec);
		// UNSPECIFIED falls back to 200 pixels; EXACTLY and AT_MOST both take the spec's size as
		// given.
		return mode == MeasureSpec.UNSPECIFIED ? 200 : size;
	}
	

	
	public final void initPaints() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setFocusable(true);
		backgroundPaint.setColor(0xc038302b);
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		faceFillPaint.setColor(0xff564c46);
		faceFillPaint.setStyle(Paint.Style.FILL);		
		darkFillPaint.setColor(0xff000000);
		darkFillPaint.setStyle(Paint.Style.FILL);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(0xffffffff);
		labelPaint.setFakeBoldText(true);
		labelPaint.setTextAlign(Paint.Align.LEFT);		
		labelPaint.setTextSize(12 * density);
		markerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerTextPaint.setColor(0xffffffff);
		markerTextPaint.setFakeBoldText(true);
		markerTextPaint.setTextAlign(Paint.Align.CENTER);
		markerTextPaint.setTextSize(10 * density);


		// Height of a string with both an ascender and a descender, used as the label line height
		// in onDraw.
		labelPaint.getTextBounds("yY", 0, 2, textBounds);
		labelHeight = textBounds.height();		
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(0xffffffff);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);
		needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		needlePaint.setColor(0xff564c46);
		needlePaint.setStrokeWidth(density);
		needlePaint.setStyle(Paint.Style.STROKE);
		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotPaint.setColor(0xffffffff);
		dotPaint.setStrokeWidth(density);
		dotPaint.setStyle(Paint.Style.FILL);
		
	}// initPaints
	
	
	/**
	 * Copies the entries into the view's own list but keeps the enabled array by reference.
	 */
	public void setData(List sources, boolean[] enabled) {
		this.sources.clear();
		this.sources.addAll(sources);
		this.enabled = enabled;
	}	
	public float getBearing() {
		return bearing;
	}

	public boolean getGpsOriented() {
		return gpsOriented;
	}	

	/**
	 * A bearing whose used flag differs from the current gpsOriented mode is dropped, so only the
	 * source that matches the mode moves the dial.
	 */
	public void setBearing(float bearing, boolean used) {
		if(used==gpsOriented) 
			this.bearing=bearing;
	}
	
	public void setGpsOriented(boolean ori) {
		// Does not reset bearing; the last accepted value stays until a matching setBearing call.
		gpsOriented=ori;
	}	
	
	public CompassViewSky(final Context context) {
		super(context);
		// Paints and labelHeight must exist before onMeasure and onDraw read them.
		initPaints();
	}
	  
	public CompassViewSky(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	  
	public CompassViewSky(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
}
