/*
 * Estimates sunrise and sunset from the day of year, the location and the time zone offset. It
 * maps the current time onto a 0..2 day/night scale and derives a light direction vector and an
 * interpolated tint color from it. setLocation recomputes the rise and set hours; update then
 * reads the clock, rescales the time, and recomputes the vector and then the color. The
 * constructor starts at latitude and longitude 0 with a fixed hour value of 0.4.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SunlightColorModel {
    public static final TimeSource timeSource = TimeSource.instance;
    public int dayOfYear;

    public int colorRgb;
    public float[] sunVector;

    /**
     * Shared by all instances and used as the color alpha; initColorMap bakes it into the map on
     * the first computeColor, so later changes reach only the constructor's color.
     */
    public static float brightness = 0.3f;
    public float longitude;
    public float latitude;

    public float riseHour;
    public float setHour;
    public float hour;
    public Map colorByHour;

    public final float solarDeclination() {
        // The result is in radians, because computeSunsetAngle passes it straight to Math.sin and
        // Math.cos.
        return (float) (0.4095 * Math.sin(0.016906 * (dayOfYear - 80.086)));
    }

    public final float equationOfTime() {
        // returns hours
        return (float) (-0.1710 * Math.sin(0.0337 * dayOfYear + 0.465) - 0.1299 * Math.sin(0.01787 * dayOfYear - 0.168));
    }

    public SunlightColorModel() {
        sunVector = new float[3];
        // The day is read once here, so a long-lived instance keeps the declination of the day it
        // was created.
        dayOfYear = timeSource.getDayOfYear();
        setLocation(0.0f, 0.0f);
        colorRgb = ColorUtil.argbFraction(brightness,255, 255, 255);
        setHourValue(0.4f);
        computeSunVector();
    }

    public int getColor() {
        return colorRgb;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float[] getSunVector() {
        return sunVector;
    }


    public final void initColorMap() {
        colorByHour = new HashMap();
        colorByHour.put(0.00f, ColorUtil.argb((int)(brightness*255), 150, 120, 140));
        colorByHour.put(0.04f, ColorUtil.argb((int)(brightness*255), 205, 170, 160));
        colorByHour.put(0.10f, ColorUtil.argb((int)(brightness*255), 245, 240, 215));
        colorByHour.put(0.20f, ColorUtil.argb((int)(brightness*255), 255, 255, 255));
        colorByHour.put(0.80f, ColorUtil.argb((int)(brightness*255), 255, 255, 255));
        colorByHour.put(0.99f, ColorUtil.argb((int)(brightness*255), 255, 220, 230));
        colorByHour.put(1.00f, ColorUtil.argb((int)(brightness*255), 100, 100, 130));
        colorByHour.put(1.90f, ColorUtil.argb((int)(brightness*255), 100, 100, 130));
    }

    public void setLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        computeRiseSet();
    }

    public float setTime(final int hour, final int minute, final int second) {
        float now = hour + minute/60f + second/3600f;
        // 0..1 between sunrise and sunset, 1..2 during the night
        float time = (now - riseHour)/(setHour - riseHour);
        if (time>1 || time < 0) {
            // At night the time since sunset is divided by the night length. For example, with
            // rise 6, set 18 and now 22, (22+24-18)%24 = 4, divided by 12 gives 0.333, plus 1
            // gives 1.333.
            time = (now + 24.0f - setHour)% 24.0f / (riseHour + 24.0f - setHour) + 1;
        }
        this.hour= MathUtil.clamp(time, 0, 2);
        return this.hour;
    }

    public void setHourValue(float hour) {
        this.hour= hour;
    }

    public final float computeSunsetAngle(float altitude) {
        // requires hour based coordinates: hour angle = local time

        float latRad = latitude * 0.017453292f;
        float solarDeclination = solarDeclination();
        // During polar day or night the argument falls outside [-1,1], and Math.acos returns NaN,
        // which then carries into riseHour and setHour.
        double sunsetHourAngle = Math.acos( (Math.sin(altitude) - Math.sin(latRad)* Math.sin(solarDeclination))/(Math.cos(latRad)* Math.cos(solarDeclination)) );
        // The hour angle in radians becomes hours, since π radians span 12 hours.
        return (float) (sunsetHourAngle*12 / Math.PI); //return time (hours)
    }

    public void update() {
        setTimeNow();
        computeSunVector();
        computeColor();
    }

    public int computeColor() {
         // get interpolated color out of color map
        if (colorByHour == null)
            initColorMap();
        // HashMap keys come in no fixed order, so every key is scanned for the nearest one on each
        // side of hour.
        Iterator iterator = colorByHour.keySet().iterator();
        float left = (float) iterator.next();
        float right = left;
        float key;
        while (iterator.hasNext()) {
            key = (float) iterator.next();
            // The distances are taken modulo 2, so the cycle wraps from 1.90 back to 0.00. For
            // example, hour 0.15 picks left 0.10 and right 0.20.
            if ((hour + 2 -key)%2 < (hour + 2 - left)%2)
                left = key;
            else if ((key + 2 -hour)%2 < (right + 2 - hour)%2)
                right = key;
        }
        // When both ends are still the same key, that key's color is used without blending.
        if (left == right) {
            colorRgb = (int) colorByHour.get(left);
            return colorRgb;
        }
        // rel is the fraction of the way from left to right. For example, hour 0.15 between 0.10
        // and 0.20 gives 0.5.
        float rel = ((hour + 2 -left)%2) / ((right+2-left)%2);
        colorRgb = ColorInterpolator.blend((int) colorByHour.get(left),(int) colorByHour.get(right), rel);
        return colorRgb;

    }

    public float[] computeSunVector() {
        // sun position from the hour value
         sunVector[0] = (float) Math.cos(hour*Math.PI);
         sunVector[1] = (float) Math.sin(hour*Math.PI);
         // The third component is three times the height before normalizing. For example, hour 0.5
         // gives (0, 1, 3), which normalizes to about (0, 0.316, 0.949).
         sunVector[2] = 3*sunVector[1];
         sunVector = VectorUtil.normalize(sunVector);
        return sunVector;
    }

    public float setTimeNow() {
        return setTime(timeSource.getHour(), timeSource.getMinute(), timeSource.getSecond());
    }

    public void computeRiseSet() {
        // requires time based coordinates
        float sunsetAngle = computeSunsetAngle(-0.0145f);
        // The value is local solar noon in clock hours: 12, minus the equation of time, minus the
        // longitude in hours, plus the zone offset in hours; rise and set lie the same distance
        // either side of it.
        float jdn = 12.0f - equationOfTime() - longitude/15.0f +  timeSource.getZoneOffsetMillis()/(3600*1000.0f);
        riseHour = jdn - sunsetAngle;
        setHour = jdn + sunsetAngle;
    }

}
