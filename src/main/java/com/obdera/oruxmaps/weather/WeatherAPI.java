/*
 * Retrofit interface for two OpenWeatherMap GET endpoints, forecast and weather. Each takes
 * coordinates, language, key and units as query parameters, and the controllers pass "metric" for
 * units.
 */
package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.weather.pojos.CurrentWeather;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherAPI {
    @GET("forecast")
    Call<ForecastWeather> getWeather(@Query("lat") String lat, @Query("lon") String lon, @Query("lang") String language, @Query("APPID") String appid,@Query("units") String units);

    @GET("weather")
    Call<CurrentWeather> getCurrentWeather(@Query("lat") String lat, @Query("lon") String lon, @Query("lang") String language, @Query("APPID") String appid,@Query("units") String units);
}
