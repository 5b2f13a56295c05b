package com.obdera.oruxmaps.weather.pojos;

import java.util.ArrayList;
import java.util.List;

/**
 * A forecast in steps, as the OpenWeatherMap "forecast" endpoint answers it.
 */
public class ForecastWeather {
    public List<Item> list = new ArrayList<>();

    public List<Item> getList() {
        return list;
    }

    /** One forecast step. */
    public static class Item {
        /** Time of the step, seconds since the epoch. */
        public long dt;
        public Main main;
        public List<Condition> weather;

        public long getDt() {
            return dt;
        }
    }

    /** Temperature (degrees C with units=metric), pressure (hPa) and humidity (%). */
    public static class Main {
        public double temp;
        public double pressure;
        public double humidity;
    }

    /** A weather condition: text and icon code. */
    public static class Condition {
        public String description;
        public String icon;
    }
}
