/*
 * Gson target for an Open-Meteo forecast reply: location, time zone data, and the hourly series
 * with their units.
 */
package com.obdera.oruxmaps.weather.openweather;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Weather {
    public double latitude, longitude, generationtime_ms;
    public int utc_offset_seconds;
    public String timezone, timezone_abbreviation;
    public float elevation;
    public Units hourly_units;
    public Forecast hourly;

    /**
     * Returns the index before the first hourly time later than now, with times parsed in the
     * device's default zone. For example, times 10:00, 11:00 and 12:00 at 11:30 give 1. When no
     * time is later, or parsing fails, the result is 0.
     */
    public int filterNow() {
        int pos = 0;
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        Date date;
        long now = System.currentTimeMillis();
        try{
            for (int i = 0; i<hourly.time.length; i++){
                date = format.parse(hourly.time[i]);
                if (date!= null && date.getTime()>now){
                    pos = Math.max(0,i-1); // no es exacto pero va bien coger el anterior
                    break;
                }
            }
        } catch (Exception ignored){

        }
        return pos;
    }
}
