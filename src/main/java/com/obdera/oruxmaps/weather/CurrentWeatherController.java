/*
 * Fetches current conditions for one point from the OpenWeatherMap "weather" endpoint and hands
 * the result to a CallMe callback. getCurrent builds a Retrofit client with Gson conversion,
 * stores the callback and queues the call with this object as the Retrofit Callback. Retrofit then
 * calls either onResponse or onFailure, and that method calls done with either the parsed body or
 * an error text.
 */
package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.weather.pojos.CurrentWeather;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.ResponseBody;
import unnamed.ServiceUrls;

public class CurrentWeatherController implements Callback<CurrentWeather>, IWeather {



    public void getCurrent(double lat, double lon, CallMe callme) {
        // The callback is kept in a field, so if a second call is made before the first answers,
        // both results go to the newer callback.
        this.callme = callme;
        String appid = K;
        String idioma = Aplicacion.currentLocale.getLanguage();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServiceUrls.get("openweathermap", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WeatherAPI api = retrofit.create(WeatherAPI.class);
        // Coordinates are sent with five decimals under Locale.US so the separator is always a
        // dot, e.g. 40.4168 becomes "40.41680".
        api.getCurrentWeather(
                String.format(Locale.US, "%.5f", lat),
                String.format(Locale.US, "%.5f", lon),
                idioma,
                appid,
                "metric").enqueue(this);
    }



    public interface CallMe {
        void done(CurrentWeather cw, String error);
    }

    private CallMe callme;

    @Override
    public void onFailure(Call<CurrentWeather> call, Throwable t) {
        String trazas = t.getLocalizedMessage();
        callme.done(null, trazas == null ? ERR : trazas);
    }

    @Override
    public void onResponse(Call<CurrentWeather> call, Response<CurrentWeather> response) {
        CurrentWeather forecastWeather = null;
        String trazas = "";
        if (response.isSuccessful()) {
            forecastWeather = response.body();
        } else {
            try (ResponseBody errorBody = response.errorBody()) {
                trazas = errorBody != null ? errorBody.string() : ERR;
            } catch (Exception e) {
                trazas = ERR;
            }
        }
        callme.done(forecastWeather, trazas);
    }
}
