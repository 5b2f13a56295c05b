package com.obdera.oruxmaps.weather.openweather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

/**
 * Hourly series filled by Gson by field name; each value is read at the same index as its entry in
 * time.
 */
public class Forecast {
    public String[] time;
    public float[] temperature_2m, relative_humidity_2m, dew_point_2m, apparent_temperature, precipitation_probability, precipitation, rain, showers, snowfall, snow_depth, pressure_msl, surface_pressure, cloud_cover, visibility, wind_speed_10m, wind_direction_10m, uv_index;
    public int[] weather_code;
    public int[] is_day;

    public static String getWeatherDesc(int code){
        // Negative input gives "" instead of indexing the array.
        if (code <0) return "";
        String[] arr = Aplicacion.instance.getResources().getStringArray(R.array.entries_open_meteo);
        return arr[code];
    }

    /**
     * Takes a group from getWeatherIndex (0 to 12) and returns the day or night icon; any other
     * value returns 0, which is no resource.
     */
    public static int getIconRes(int index, boolean isNight) {
        return switch (index) {
            case 0 -> isNight ? R.drawable.w01n : R.drawable.w01d;
            case 1 -> isNight ? R.drawable.w02n : R.drawable.w02d;
            case 2 -> isNight ? R.drawable.w50n : R.drawable.w50d;
            case 3, 4, 9 -> isNight ? R.drawable.w09n : R.drawable.w09d;
            case 5, 6 -> isNight ? R.drawable.w10n : R.drawable.w10d;
            case 7, 8, 10 -> isNight ? R.drawable.w13n : R.drawable.w13d;
            case 11, 12 -> isNight ? R.drawable.w11n : R.drawable.w11d;
            default -> 0;
        };
    }

    /**
     * Folds weather codes into 13 groups, e.g. 63 gives 5; unlisted codes give -1.
     */
    public static int getWeatherIndex(int code) {
        return switch (code) {
            case 0 -> 0; // Clear sky
            case 1, 2, 3 -> 1; // Mainly clear, partly cloudy, and overcast
            case 45, 48 -> 2; // Fog and depositing rime fog
            case 51, 53, 55 -> 3; // Drizzle: light, moderate, and dense intensity
            case 56, 57 -> 4; // Freezing drizzle: light and dense intensity
            case 61, 63 -> 5; // Rain: slight and moderate
            // Heavy rain shares the group and icon of lighter rain.
            case 65 -> 5; // Rain: heavy intensity
            case 66, 67 -> 6; // Freezing rain: light and heavy intensity
            case 71, 73, 75 -> 7; // Snow fall: slight, moderate, and heavy intensity
            case 77 -> 8; // Snow grains
            case 80, 81, 82 -> 9; // Rain showers: slight, moderate, and violent
            case 85, 86 -> 10; // Snow showers: slight and heavy
            case 95 -> 11; // Thunderstorm: slight or moderate
            case 96, 99 -> 12; // Thunderstorm with hail
            default -> -1;
        };
    }
}
