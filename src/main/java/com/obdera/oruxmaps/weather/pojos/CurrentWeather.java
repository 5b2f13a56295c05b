package com.obdera.oruxmaps.weather.pojos;

import java.util.List;

/**
 * The current weather at a point, as the OpenWeatherMap "weather" endpoint answers it.
 */
public class CurrentWeather {
    /** Place name. */
    public String name;
    /** Time of the observation, seconds since the epoch. */
    public long dt;
    public ForecastWeather.Main main;
    public List<ForecastWeather.Condition> weather;
}
