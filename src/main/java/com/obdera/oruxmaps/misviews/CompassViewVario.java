/*
 * Draws a square instrument: a compass card that turns by -bearing under a fixed top marker, with
 * two gauges on its inner disk, vertical speed on the left and speed on the right. onMeasure
 * derives a stack of concentric oval bounds, decides whether numeric labels fit, and rebuilds the
 * gradients and the three paths that onDraw reuses. When showHeading is on, an arrow turned by
 * nextWptBearing is drawn for the RouteTracker's current waypoint. setvVelo and setvelo map
 * readings to needle positions against the maxima from setvVeloMax and setveloMax, whose label
 * arrays must exist before any draw that shows labels.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.MapOverlayItem;
import unnamed.RouteTracker;

public class CompassViewVario extends View {
	public Paint needlePaint;
	public Paint arrowPaint;
    public Paint smallTextPaint;
    public Paint largeTextPaint;
	public float smallTextHeight;
	public float largeTextHeight;

	/**
	 * Every size below is in pixels, scaled from dp by this display density.
	 */
	public final float density=Aplicacion.instance.config.density;
	public final float strokeWidth=2*density;
	public final float tickLength=3*density;
	public final Path headingNextPath=new Path();
	public final Path veloPath=new Path();
	public final PointF labelPoint=new PointF();
	public final Rect textBounds=new Rect();
	public final RectF outerBounds=new RectF();
	public final RectF middleBounds=new RectF();
	public final RectF innerBounds=new RectF();
	public final RectF tickBounds=new RectF();
	public final RectF labelBounds=new RectF();
	public final RectF veloBounds=new RectF();
	public final RectF veloInnerBounds=new RectF();
	public final RectF veloMaxBounds=new RectF();
	
	public final Paint backgroundPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint faceFillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint bandPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint upperBandPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint accentPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint gradientLeftPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint solidLeftPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint gradientRightPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint solidRightPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint tickPaint;
	public Paint darkTickPaint;
	public final Point center=new Point();
	public final Path arrowPath=new Path();
	public final PointF labelPosition = new PointF();
	public Paint ringPaint;
	/**
	 * Three entries each, indexed by scale position / 50 (0, 50, 100); null until setvVeloMax and
	 * setveloMax run.
	 */
	public String[] varioLabels;
	public String[] speedLabels;
	/**
	 * Set in onMeasure; it also picks the larger gauge needle and reserves the 12 dp band for
	 * numbers.
	 */
	public boolean showLabels;
	public enum CompassDirection {N,NE,E,SE,S,SW,W,NW}
	public RouteTracker navigationData;
	/**
	 * Full-scale values for the two gauges; the defaults of 10 keep the angle maths finite before
	 * the setters run.
	 */
	public double maxVario=10;
	public double maxSpeed=10;
	
	/**
	 * bearing turns the card by its negative; nextWptBearing turns the waypoint arrow directly,
	 * with no bearing subtracted.
	 */
	public float bearing,nextWptBearing;
	public boolean gpsOriented,showHeading;
	/**
	 * Needle positions in degrees along each 100-degree scale; varioAngle 50 is mid-scale, meaning
	 * zero vertical speed.
	 */
	public int varioAngle=50,speedAngle;

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawOval(outerBounds,backgroundPaint);
		canvas.drawOval(middleBounds,faceFillPaint);
		canvas.drawOval(innerBounds,bandPaint);
		canvas.drawOval(tickBounds,upperBandPaint);
		canvas.drawOval(labelBounds,accentPaint);
		canvas.drawOval(veloBounds,ringPaint); 
		// Canvas angles start at three o'clock and run clockwise: -65..65 is the right gauge and
		// 115..245 the left; the veloMaxBounds sectors cover the inner part of each and
		// veloInnerBounds then blanks the centre, leaving a gradient band outside a lighter band.
		canvas.drawArc(veloBounds,-65,130, true, gradientLeftPaint);
		canvas.drawArc(veloMaxBounds,-65,130, true, solidLeftPaint);
		 canvas.drawArc(veloBounds,115,130,true, gradientRightPaint);
		 canvas.drawArc(veloMaxBounds,115,130,true, solidRightPaint);
		canvas.drawOval(veloInnerBounds,ringPaint);
		
		// Drawn before any rotation, so this marker stays at the top while the card turns under
		// it.
		canvas.drawPath(arrowPath, needlePaint);
		
		canvas.save();
			canvas.rotate(-bearing, center.x ,center.y);
			// 24 steps of 15 degrees: numbers every 30 degrees on the light band when labels show,
			// plus a dark tick on tickBounds and a white tick on middleBounds at every step.
			for(int ipes = 0; ipes < 360; ipes+=15) {
				if(showLabels && ipes%30==0){
					 String textohora=String.valueOf(ipes);
					 float width = smallTextPaint.measureText(textohora);
	                    labelPosition.set(center.x - width / 2.0f, labelBounds.top + smallTextHeight);
	                 canvas.drawText(textohora, labelPosition.x, labelPosition.y, smallTextPaint);
				}
				
				canvas.drawLine(center.x, tickBounds.top, center.x, tickBounds.top + tickLength, darkTickPaint);
				canvas.drawLine(center.x, middleBounds.top, center.x, middleBounds.top + tickLength, tickPaint);
				canvas.rotate(15, center.x, center.y);
			}
		canvas.restore();
		canvas.save();
			canvas.rotate(-bearing, center.x, center.y);
			// Letters N to NW every 45 degrees, in the band just inside innerBounds.
			for (int ipes = 0; ipes < 360; ipes+=45) {
				CompassDirection dir = CompassDirection.values()[ipes/45];
				String text = dir.toString();
				float width = largeTextPaint.measureText(text);
				labelPoint.set(center.x - width / 2.0f, innerBounds.top + largeTextHeight + strokeWidth);
				canvas.drawText(text, labelPoint.x, labelPoint.y, largeTextPaint);
				canvas.rotate(45, center.x, center.y);
		
			}
		canvas.restore();
			
		// A null current waypoint draws nothing; the waypoint's bitmap, if present, is drawn at
		// the view's top-left corner.
		if (showHeading){
			MapOverlayItem nextWpt =navigationData.getCurrentWaypoint();
			if (nextWpt!=null) {
				if (nextWpt.bitmap!=null)
					canvas.drawBitmap(nextWpt.bitmap, 0, 0, null);
		
				canvas.save();
					canvas.rotate(nextWptBearing, center.x, center.y); // show waypoint heading
					canvas.drawPath(headingNextPath, needlePaint);
				canvas.restore();
			}
		}
		
		canvas.save();
			// Vario scale: rotation 220 puts position 0 at lower left (canvas 130 degrees), and 21
			// steps of 5 reach 320, upper left, with position 50 at nine o'clock; ticks fall every
			// 10, labels at 0, 50 and 100.
			canvas.rotate(220, center.x, center.y);
			for(int pos=0;pos<=100;pos+=5){
				if(pos%10==0) {
					canvas.drawLine(center.x, veloBounds.top+tickLength, center.x, veloBounds.top, tickPaint);
					if(showLabels && pos%50==0){
						float width = smallTextPaint.measureText(varioLabels[pos/50]);
						canvas.drawText(varioLabels[pos/50], center.x-width/2, veloMaxBounds.top + smallTextHeight, smallTextPaint);
					}
			    }
				canvas.rotate(5, center.x, center.y); 
			}	
		canvas.restore();
		
		canvas.save();
			// Same 220 origin as the ticks, so varioAngle lands on its matching tick; veloPath is
			// built at outerBounds.top (4 dp), so translating by veloBounds.top puts its tip 4 dp
			// inside the veloBounds edge, pointing outward.
			canvas.rotate(varioAngle + 220, center.x, center.y);
			canvas.translate(0, veloBounds.top);
			canvas.drawPath(veloPath,needlePaint);
		canvas.restore();
				
		canvas.save();
			// Speed scale: rotation 40 puts position 0 at upper right (canvas -50 degrees) and 100
			// at lower right, with speedLabels at 0, 50 and 100.
			canvas.rotate(40, center.x, center.y);
			for(int pos=0;pos<=100;pos+=5){
				if(pos%10==0) {
					canvas.drawLine(center.x, veloBounds.top+tickLength, center.x, veloBounds.top, tickPaint);
					if(showLabels && pos % 50 == 0){
						float width = smallTextPaint.measureText(speedLabels[pos/50]);
						canvas.drawText(speedLabels[pos/50], center.x-width/2, veloMaxBounds.top + smallTextHeight, smallTextPaint);
					}
			    }
				canvas.rotate(5, center.x, center.y); 
			}
		canvas.restore();
		
		canvas.save();
			// speedAngle shares the 40-degree origin of the speed ticks.
			canvas.rotate(speedAngle + 40, center.x, center.y);
			canvas.translate(0, veloBounds.top);
			canvas.drawPath(veloPath,needlePaint);
		canvas.restore();

	}// onDraw 	

	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = Math.min(resolveSize(widthMeasureSpec), resolveSize(heightMeasureSpec));
		setMeasuredDimension(size, size);
		if (size > 0) {
			// Example at size 400, density 2 and 320 dpi: outer radius 192, middle 180, inner 174,
			// tick 138, label 132 (264 px is about 21 mm, so labels show), velo 108, veloInner 54,
			// veloMax 74.
			center.x=center.y=size / 2;
			
			float ring=Math.min(center.x, center.y) - (density * 4);
			outerBounds.set(center.x - ring, center.y - ring, center.x + ring, center.y + ring);
			ring -= density * 6;
			middleBounds.set(center.x - ring, center.y - ring, center.x + ring, center.y + ring);
			ring-= (3*density);
			innerBounds.set(center.x - ring, center.y - ring, center.x + ring, center.y + ring);
			// The 18 dp between innerBounds and tickBounds holds the direction letters.
			ring-=(18*density);
			tickBounds.set(center.x - ring, center.y - ring, center.x + ring, center.y + ring);
			ring-=(3*density);
			labelBounds.set(center.x - ring, center.y - ring, center.x + ring, center.y + ring);
			//show labels if speedo wider than 15mm
			showLabels=(labelBounds.right-labelBounds.left)*25.4/Aplicacion.instance.getResources().getDisplayMetrics().densityDpi>15;
			if(showLabels)ring-=(12*density);
			veloBounds.set(center.x - ring, center.y - ring, center.x + ring, center.y + ring);
			ring/=2;
			veloInnerBounds.set(center.x - ring, center.y - ring, center.x + ring, center.y + ring);
			ring+=(10*density);
			// veloMaxBounds is 10 dp wider than veloInnerBounds, with or without labels.
			veloMaxBounds.set(center.x - ring, center.y - ring, center.x + ring, center.y + ring);
			
			// Each gradient runs top to bottom over the current bounds, so all of them are rebuilt
			// on every measure with a positive size.
			bandPaint.setShader(new LinearGradient(center.x, innerBounds.top, center.x, innerBounds.bottom, 0xffe5352d, 0xff98151b, Shader.TileMode.CLAMP));
			gradientLeftPaint.setShader(new LinearGradient(center.x, veloBounds.top, center.x, veloBounds.bottom, 0xff38b5e4, 0xff298ab0, Shader.TileMode.CLAMP));
			gradientRightPaint.setShader(new LinearGradient(center.x, veloBounds.top, center.x, veloBounds.bottom, 0xff34a05d, 0xff2b8d53, Shader.TileMode.CLAMP));
			float ringLength=(veloInnerBounds.right-veloInnerBounds.left)/2;
			float arrowWidth=ringLength-(2*density);
			float halfWidth=arrowWidth/2;
			float unit=6*density;
			
			arrowPath.reset();
			// Downward-pointing triangle, 12 dp wide and 12 dp tall, hanging from the top of
			// outerBounds; unit is 6 dp.
			arrowPath.moveTo(center.x-unit, outerBounds.top);
			arrowPath.lineTo(center.x+unit, outerBounds.top);
			arrowPath.lineTo(center.x,outerBounds.top+(2*unit));
			arrowPath.lineTo(center.x-unit, outerBounds.top);
			
			// Arrow length is veloInnerBounds' radius less 2 dp; the wings reach halfWidth
			// sideways and down, with a notch at the center.
			headingNextPath.reset();
			headingNextPath.moveTo(center.x, center.y-arrowWidth);
			headingNextPath.lineTo(center.x +halfWidth, center.y+halfWidth);
			headingNextPath.lineTo(center.x, center.y);
			headingNextPath.lineTo(center.x-halfWidth, center.y+halfWidth);
			headingNextPath.lineTo(center.x, center.y-arrowWidth);
			float ag=3*density;
			
			veloPath.reset();
			// Gauge needle with its tip up at outerBounds.top: 12 dp wide and 12 dp tall when
			// labels show, 6 dp wide and 6 dp tall when they don't.
			if(showLabels){
				veloPath.moveTo(center.x, outerBounds.top);
				veloPath.lineTo(center.x-unit, outerBounds.top+(2*unit));
				veloPath.lineTo(center.x+unit, outerBounds.top+(2*unit));
				veloPath.lineTo(center.x,outerBounds.top);
				arrowPaint.setStrokeWidth(8*density);
			}else{
				veloPath.moveTo(center.x, outerBounds.top);
				veloPath.lineTo(center.x-ag, outerBounds.top+unit);
				veloPath.lineTo(center.x+ag, outerBounds.top+unit);
				veloPath.lineTo(center.x,outerBounds.top);
				arrowPaint.setStrokeWidth(4*density);
			}	
		}	
	}	

	public final int resolveSize(int spec) {
		int mode = MeasureSpec.getMode(spec);
		int size = MeasureSpec.getSize(spec);
		return mode == MeasureSpec.UNSPECIFIED ? 200 : size;
	}
	
	
	public final void initPaints() {
		// Shared tracker that onDraw asks for the current waypoint when showHeading is set.
		navigationData=RouteTracker.getInstance();
		// needlePaint's shadow on non-text shapes is rendered under hardware acceleration only
		// from API 28, so older versions draw this view in software.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}	
		backgroundPaint.setColor(0xc038302b);
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		faceFillPaint.setColor(0xff564c46);
		faceFillPaint.setStyle(Paint.Style.FILL);
		
		upperBandPaint.setColor(0xffe5352d);
		upperBandPaint.setStyle(Paint.Style.FILL);
		
		accentPaint.setColor(0xffeceded);
		accentPaint.setStyle(Paint.Style.FILL);
		
		smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallTextPaint.setColor(0xff000000);
		smallTextPaint.setFakeBoldText(true);
		smallTextPaint.setTextAlign(Paint.Align.LEFT);		
		smallTextPaint.setTextSize(9 * density);
		
		largeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		largeTextPaint.setColor(0xffffffff);
		largeTextPaint.setFakeBoldText(true);
		largeTextPaint.setTextAlign(Paint.Align.LEFT);		
		largeTextPaint.setTextSize(12 * density);


		// Height of a string with an ascender and a descender, used as the line height for each
		// text size.
		smallTextPaint.getTextBounds("yY", 0, 2, textBounds);
		smallTextHeight = textBounds.height();
		largeTextPaint.getTextBounds("yY", 0, 2, textBounds);
		largeTextHeight = textBounds.height();
		
		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setColor(0xffffffff);
		tickPaint.setStrokeWidth(density);
		tickPaint.setStyle(Paint.Style.STROKE);
		
		darkTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		darkTickPaint.setColor(0xff000000);
		darkTickPaint.setStrokeWidth(density);
		darkTickPaint.setStyle(Paint.Style.STROKE);
		
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setColor(0xfff6f6f6);	
		solidLeftPaint.setColor(0xffa5c5da);
		solidRightPaint.setColor(0xff9ec1a2);
		needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		needlePaint.setColor(0xff000000);
		// Black at alpha 200 with a white shadow offset by strokeWidth in x and y; used for the
		// top marker, the waypoint arrow and both gauge needles.
		needlePaint.setAlpha(200);
		needlePaint.setStrokeWidth(strokeWidth);
		needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		needlePaint.setShadowLayer(strokeWidth, strokeWidth, strokeWidth, 0xffffffff);
		
		arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPaint.setColor(0xff98151b);
		arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
	}// initPaints

	public boolean getGpsOriented() {
		return gpsOriented;
	}	

	public void setBearing(float bearing, boolean used) {
		// A bearing whose used flag differs from the current gpsOriented mode is dropped.
		if (used == gpsOriented)
			this.bearing = bearing;
	}

	
	public void setHeading(boolean showHead){
			showHeading=showHead;
	}
	
	public void setHeadingNextWpt(float brg, boolean used){
		// Same mode guard as setBearing.
		if(used==gpsOriented)
			nextWptBearing =brg;
	}

	public void setGpsOriented(boolean ori) {
		gpsOriented=ori;
		// Entering GPS mode zeroes bearing and redraws at once; no other setter here calls
		// invalidate.
		if(gpsOriented)bearing=0;
		invalidate();
	}	

    public void setvVelo(double vario){
		// The reading is scaled by config.verticalSpeedUnit, but maxVario is used as setvVeloMax
		// stored it, so both must end up in the same units.
		vario=vario* Aplicacion.instance.config.verticalSpeedUnit;
		int factor=50;
		// Reduces to |vario|/maxVario*50, capped at 50, then placed below 50 for sinking and above
		// for climbing: with maxVario 10, +2.5 gives 62 and -2.5 gives 38 after int truncation,
		// while +20 clamps to 100.
		varioAngle=(int)((1-(maxVario-Math.abs(vario))/maxVario)*factor);
		varioAngle=Math.min(varioAngle, 50);
		if(vario<0) varioAngle=50-varioAngle; else varioAngle+=50;
	}

    public void setvVeloMax(double vario){
		// Labels for the low end, centre and high end of the vario scale, truncated to int: a max
		// of 5.7 shows -5, 0 and 5.
		varioLabels=new String[]{ String.valueOf(-(int)vario),"0",String.valueOf((int)vario)};
		maxVario=vario;
	}

    public void setvelo(double speed){
		// Reduces to speed/maxSpeed*100 with only an upper cap: with maxSpeed 10, a speed of 2.5
		// gives 25 and 30 gives 100, while nothing raises a negative result.
		speedAngle=(int)((1-(maxSpeed-speed)/maxSpeed)*100);
		speedAngle=Math.min(speedAngle, 100);
	}

    public void setveloMax(double velo){
    	// Only the labels go through config.speedUnits.convert, showing zero, half and full scale;
    	// maxSpeed keeps the raw value, which setvelo compares speed against.
    	speedLabels=new String[]{"0",String.valueOf((int)(Aplicacion.instance.config.speedUnits.convert(velo/2))),String.valueOf((int)(Aplicacion.instance.config.speedUnits.convert(velo)))};
		maxSpeed=velo;
	}

	public CompassViewVario(final Context context) {
		super(context);
		initPaints();
	}
	  
	public CompassViewVario(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Each constructor ends by preparing paints and the tracker before onMeasure and onDraw
		// use them.
		initPaints();
	}
	  
	public CompassViewVario(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}	
}
