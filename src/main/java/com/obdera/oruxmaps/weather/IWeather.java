/*
 * Shared constants for the OpenWeatherMap controllers: the base URL, the API key value and the
 * fallback error text.
 */
package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

public interface IWeather {
    String BASE_URL = "https:api.openweathermap.org/data/2.5/";
    String K = "YOUR_OPENWEATHERMAP_API_KEY";
    String ERR = Aplicacion.instance.getString(R.string.err_no_loc);
}
