/*
 * Retrofit interface for Open-Meteo's forecast endpoint, taking coordinates and a comma-separated
 * list of hourly variables.
 */
package com.obdera.oruxmaps.weather.openweather;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherAPI {
    @GET("forecast")
    Call<Weather> getWeather(@Query("latitude") String lat, @Query("longitude") String lon, @Query("hourly") String params);

}
