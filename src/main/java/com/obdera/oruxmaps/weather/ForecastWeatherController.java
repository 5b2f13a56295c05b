/*
 * Fetches a multi-entry forecast from the OpenWeatherMap "forecast" endpoint and keeps a static,
 * process-wide cache of the last successful result. getForecast first checks that cache against
 * the requested coordinates. On a hit it answers on the main thread without a network call.
 * Otherwise it records the callback and coordinates on the instance and queues a Retrofit call.
 * onResponse writes the cache using the instance's request coordinates, so the cache always pairs
 * a forecast with the point it was fetched for.
 */
package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.ResponseBody;
import unnamed.ServiceUrls;

public class ForecastWeatherController implements Callback<ForecastWeather>, IWeather {
    private static ForecastWeather pojo;

    /**
     * Coordinates of the request that produced the cached forecast.
     */
    private static String pojoLat;
    private static String pojoLon;

    /**
     * Coordinates of this instance's pending request.
     */
    private String reqLat;
    private String reqLon;


    public void getForecast(double lat, double lon, CallMe callme) {
        ForecastWeather pojo = ForecastWeatherController.pojo;
        String sLat = String.format(Locale.US, "%.5f", lat);
        String sLon = String.format(Locale.US, "%.5f", lon);
        // A cached forecast for the same point is reused while its first entry is under 30 minutes old.
        if (pojo != null && sLat.equals(pojoLat) && sLon.equals(pojoLon) && !pojo.getList().isEmpty()){
            long now = System.currentTimeMillis();
            // getDt is in seconds and is scaled to milliseconds: dt 1,000 gives 1,000,000 ms, and
            // with now at 2,200,000 ms the difference is 1,200,000 ms, 20 minutes, under the
            // 1,800,000 ms limit, so the cache is reused.
            long diff = (now - pojo.getList().get(0).getDt() * 1000L);
            if (diff < 30 *60 * 1000) {
                // The cached answer is posted to the main thread, and the instance fields callme,
                // reqLat and reqLon are not set on this path.
                Aplicacion.instance.runOnMainThread(() -> callme.done(pojo, ""));
                return;
            }
        }
        this.callme = callme;
        this.reqLat = sLat;
        this.reqLon = sLon;
        String appid = K;
        String idioma = Aplicacion.currentLocale.getLanguage();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServiceUrls.get("openweathermap", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WeatherAPI api = retrofit.create(WeatherAPI.class);
        api.getWeather(
                sLat,
                sLon,
                idioma,
                appid,
                "metric").enqueue(this);
    }

    public interface CallMe {
        void done(ForecastWeather fw, String error);
    }

    private CallMe callme;

    @Override
    public void onFailure(Call<ForecastWeather> call, Throwable t) {
        String trazas = t.getLocalizedMessage();
        callme.done(null, trazas == null ? ERR : trazas);
    }

    @Override
    public void onResponse(Call<ForecastWeather> call, Response<ForecastWeather> response) {
        ForecastWeather forecastWeather = null;
        String trazas = "";
        if (response.isSuccessful()) {
            forecastWeather = response.body();
            // Only a successful response updates the static cache, and it replaces the cache
            // whatever the body is.
            pojoLat = reqLat;
            pojoLon = reqLon;
            pojo = forecastWeather;
        } else {
            try {
                ResponseBody errorBody = response.errorBody();
                trazas = errorBody != null ? errorBody.string() : ERR;
            } catch (Exception e) {
                trazas = ERR;
            }
        }
        callme.done(forecastWeather, trazas);
    }
}
