/*
 * Fetches an hourly forecast from Open-Meteo and delivers it through CallMe. getForecast builds a
 * Retrofit client on the base URL that ServiceUrls gives for "open_meteo", stores the callback and
 * queues a request for the hourly variables in PARAMS. Gson maps the reply into Weather.
 * onResponse and onFailure then pass either the parsed Weather or an error message to the stored
 * callback.
 */
package com.obdera.oruxmaps.weather.openweather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.ResponseBody;
import org.json.JSONObject;
import unnamed.ServiceUrls;

public class OpenWeather implements Callback<Weather> {
    String BASE_URL = "https://api.open-meteo.com/v1/";
    String ERR = Aplicacion.instance.getString(R.string.err_no_loc);

    public interface CallMe {
        void done(Weather fw, String error);
    }

    /**
     * Comma-separated hourly variables; each name matches an array field in Forecast and a field
     * in Units, which Gson fills by name.
     */
    String PARAMS = "temperature_2m,relative_humidity_2m,dew_point_2m,apparent_temperature,precipitation_probability,precipitation,rain,showers,snowfall,snow_depth,weather_code,pressure_msl,surface_pressure,cloud_cover,visibility,wind_speed_10m,wind_direction_10m,uv_index,is_day";


    public void getForecast(double lat, double lon, CallMe callme) {
        this.callme = callme;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServiceUrls.get("open_meteo", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WeatherAPI api = retrofit.create(WeatherAPI.class);
        api.getWeather(
                String.format(Locale.US, "%.5f", lat),
                String.format(Locale.US, "%.5f", lon),
                PARAMS).enqueue(this);
    }

    private CallMe callme;

    @Override
    public void onFailure(Call<Weather> call, Throwable t) {
        String trazas = t.getLocalizedMessage();
        callme.done(null, trazas == null ? ERR : trazas);
    }

    @Override
    public void onResponse(Call<Weather> call, Response<Weather> response) {
        Weather forecastWeather = null;
        // The error string stays empty on success, so callers get an empty error string along with
        // the body.
        String trazas = "";
        if (response.isSuccessful()) {
            forecastWeather = response.body();
        } else {
            try {
                ResponseBody errorBody = response.errorBody();
                // The reason the service's JSON error gives; if reading it throws, ERR is used.
                trazas = errorBody != null ? new JSONObject(errorBody.string()).optString("reason", ERR) : ERR;
            } catch (Exception e) {
                trazas = ERR;
            }
        }
        callme.done(forecastWeather, trazas);
    }
}
