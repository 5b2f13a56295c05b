package com.obdera.oruxmaps.utilidades;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sunrise and sunset of a day at a place (NOAA's simplified algorithm). zenith is the sun's
 * angle from the vertical at the event: 90.833 official, 96 civil, 102 nautical, 108 astronomical
 * twilight (values of 0 to 3 pick those). The times are returned shifted by tzHours, so that they
 * read as local times when formatted in GMT. isSunrise / isSunset tell whether the event happens
 * that day (not in polar day or night).
 */
public class SunriseSunset {
    private final Date sunrise;
    private final Date sunset;

    public SunriseSunset(double lat, double lon, Date date, double tzHours, double zenith) {
        if (zenith < 4) zenith = new double[]{90.833, 96, 102, 108}[(int) Math.max(0, zenith)];
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long midnight = cal.getTimeInMillis();
        sunrise = event(lat, lon, dayOfYear, zenith, true, midnight, tzHours);
        sunset = event(lat, lon, dayOfYear, zenith, false, midnight, tzHours);
    }

    private static Date event(double lat, double lon, int day, double zenith, boolean rising, long midnight, double tzHours) {
        double lngHour = lon / 15.0;
        double t = day + ((rising ? 6 : 18) - lngHour) / 24.0;
        double m = 0.9856 * t - 3.289;
        double l = m + 1.916 * Math.sin(Math.toRadians(m)) + 0.020 * Math.sin(Math.toRadians(2 * m)) + 282.634;
        l = ((l % 360) + 360) % 360;
        double ra = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l))));
        ra = ((ra % 360) + 360) % 360;
        ra += Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90;
        ra /= 15;
        double sinDec = 0.39782 * Math.sin(Math.toRadians(l));
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (Math.cos(Math.toRadians(zenith)) - sinDec * Math.sin(Math.toRadians(lat))) / (cosDec * Math.cos(Math.toRadians(lat)));
        if (cosH > 1 || cosH < -1) return null;
        double h = rising ? 360 - Math.toDegrees(Math.acos(cosH)) : Math.toDegrees(Math.acos(cosH));
        h /= 15;
        double localMean = h + ra - 0.06571 * t - 6.622;
        double ut = ((localMean - lngHour) % 24 + 24) % 24;
        double local = ((ut + tzHours) % 24 + 24) % 24;
        return new Date(midnight + (long) (local * 3600000.0));
    }

    public Date getSunrise() {
        return sunrise;
    }

    public Date getSunset() {
        return sunset;
    }

    public boolean isSunrise() {
        return sunrise != null;
    }

    public boolean isSunset() {
        return sunset != null;
    }
}
