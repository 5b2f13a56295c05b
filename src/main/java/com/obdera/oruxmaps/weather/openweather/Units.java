/*
 * Holds the unit label for each hourly variable, filled by Gson from the reply's hourly_units
 * object.
 */
package com.obdera.oruxmaps.weather.openweather;

public class Units {
    public String time, temperature_2m, relative_humidity_2m, dew_point_2m, apparent_temperature, precipitation_probability, precipitation, rain, showers, snowfall, snow_depth, weather_code, pressure_msl, surface_pressure, cloud_cover, visibility, wind_speed_10m, wind_direction_10m, uv_index, is_day;

}
