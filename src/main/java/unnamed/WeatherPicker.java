/*
 * Shows a dialog listing the hourly forecast of a Weather object. The list starts at the entry
 * that weather.filterNow() returns and moves forward by a user-chosen number of hours. showDialog
 * reads the saved step and builds the list, a title with the formatted coordinates, a link to
 * open-meteo.com and a step spinner. Choosing a step calls selectHour, which saves it and
 * refreshes the list. HourlyAdapter maps each row to a forecast index through startIndex and
 * hourStep, which it shares with the outer class. It fills each row with values in the user's
 * units and tints the row by hour of day.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.weather.openweather.Forecast;
import com.obdera.oruxmaps.weather.openweather.Weather;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherPicker {
    public final Context context;
    public final Weather weather;
    public final double longitude, latitude;
    /**
     * Hours between listed rows, at least 1; spinner index i stands for a step of i + 1.
     */
    public int hourStep = 1;
    /**
     * Index of the first forecast entry shown, set from weather.filterNow() in showDialog.
     */
    public int startIndex = 0;

    public WeatherPicker(Context context, Weather weather, double latitude, double longitude) {
        this.context = context;
        this.weather = weather;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Opens the site in whatever app handles ACTION_VIEW; if none is installed, startActivity
     * throws and a short message is shown instead.
     */
    public static void openWebsite(ViewGroup vg, View v){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://open-meteo.com/"));
        try {
            vg.getContext().startActivity(intent);
        } catch (Exception e){
            Aplicacion.instance.showMessage(R.string.no_activity, Toast.LENGTH_SHORT, 3);
        }
    }

    public void showDialog(){
        // This must run before the adapter is built, because getCount and getView read hourStep
        // and startIndex.
        hourStep = PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName).getInt("meteo_int_hour", 1);
        startIndex = weather.filterNow();
        final ViewGroup vgPicker = (ViewGroup) View.inflate(context, R.layout.weather_picker, null);
        final ListView listView = vgPicker.findViewById(R.id.list);
        final HourlyAdapter hourlyAdapter = new HourlyAdapter(weather);
        listView.setAdapter(hourlyAdapter);
        listView.setOnItemClickListener(hourlyAdapter);
        final TextView tvMap = vgPicker.findViewById(R.id.bt_map);
        tvMap.setText("open-meteo.com");
        TextView tvTitle = vgPicker.findViewById(R.id.tv_city);
        // Only the third formatted element is shown, wrapped in parentheses, as the title.
        CharSequence[] cities = CoordinateFormatter.formatCoordinates(latitude,longitude,Aplicacion.instance.config.coordFormat, MapSource.getCurrent(), null);
        tvTitle.setText("(" + cities[2] + ")");
        tvMap.setPaintFlags(tvMap.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvMap.setOnClickListener(v -> openWebsite(vgPicker, v));

        vgPicker.findViewById(R.id.ti_hour_int).setVisibility(View.VISIBLE);
        // Preselects index hourStep − 1, the reverse of selectHour's index + 1; a saved step of 3
        // preselects index 2.
        FormatSpinnerAdapter formatSpinnerAdapter = new FormatSpinnerAdapter((AmazingSpinner) vgPicker.findViewById(R.id.sp_hour_int)
                , context.getResources().getStringArray(R.array.sp_hour_int_val)
                , hourStep -1);
        CustomDialog customDialog = new CustomDialog.Builder(context)
                .setTitle(R.string.weather)
                .setView(vgPicker)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .create();
        formatSpinnerAdapter.setOnSelectionListener(index -> selectHour(listView, index));
        customDialog.show();
    }

    /**
     * Stores the step under meteo_int_hour so the next showDialog restores it.
     * notifyDataSetChanged then makes getCount and getView recompute the rows with the new step,
     * while startIndex stays the same.
     */
    public final void selectHour(ListView listView, int index){
        hourStep = index + 1;
        PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName).edit().putInt("meteo_int_hour", hourStep).apply();
        HourlyAdapter hourlyAdapter = (HourlyAdapter) listView.getAdapter();
        hourlyAdapter.notifyDataSetChanged();
    }

    /**
     * Rows are bare positions rather than stored items, and the adapter also serves as the list's
     * click listener.
     */
    public class HourlyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        /**
         * fmt2 formats times in the app's current locale, while lectFmt parses the forecast's
         * local timestamps with Locale.US so the fixed pattern parses whatever the user's locale
         * is.
         */
        public final DateFormat fmt2 = new SimpleDateFormat("HH:mm EEE dd MMM",Aplicacion.currentLocale);
        public final SimpleDateFormat lectFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        public Weather weather;
        public int layId = R.layout.weather;
        public HourlyAdapter(Weather weather){
            this.weather = weather;
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int pos, long id) {
            View cont = view.findViewById(R.id.mn);
            cont.setVisibility(cont.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
        }

        /**
         * Greys brighten toward midday and darken toward midnight in the light theme, and the dark
         * theme does the reverse. Hour 23 is tested before the ≥ 20 band so it shares the night
         * shade with hours 0–4. Example: 15:00 gives 0xffeeeeee in the light theme and 0xff444444
         * in the dark one.
         */
        public final int getColorForHour(Calendar calendar){
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            if (Aplicacion.instance.config.lightTheme) { //colores claros
                if (h == 23) return 0xffbbbbbb;
                if (h >= 20) return 0xffcccccc;
                if (h >= 17) return 0xffdddddd;
                if (h >= 14) return 0xffeeeeee;
                if (h >= 11) return 0xffeeeeee;
                if (h >= 8) return 0xffdddddd;
                if (h >= 5) return 0xffcccccc;
                return 0xffbbbbbb;
            } else {  //colores oscuros
                if (h == 23) return 0xff111111;
                if (h >= 20) return 0xff222222;
                if (h >= 17) return 0xff333333;
                if (h >= 14) return 0xff444444;
                if (h >= 11) return 0xff444444;
                if (h >= 8) return 0xff333333;
                if (h >= 5) return 0xff222222;
                return 0xff111111;
            }
        }

        @Override
        public int getCount() {
            // Rounds up so a trailing partial step still gets its first hour, without indexing past
            // the array. With 48 times, start 5 and step 3, there are 15 rows and the last uses index 47.
            return (weather.hourly.time.length - startIndex + hourStep - 1) / hourStep;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            // Row to forecast index: with startIndex 5 and hourStep 3, row 2 shows entry 11.
            int i = pos * hourStep + startIndex;

            if (convertView == null){
                view = View.inflate(context, layId, null);
            } else {
                // A recycled view may have been expanded by onItemClick, so its detail section is
                // collapsed before reuse.
                view.findViewById(R.id.mn).setVisibility(View.GONE);
            }

            ImageView imageView = view.findViewById(R.id.iv_icon);
            TextView tvFecha = view.findViewById(R.id.tv_fecha);
            TextView tvDesc = view.findViewById(R.id.tv_desc);
            TextView tvPresion = view.findViewById(R.id.tv_press);
            TextView tvPresion2 = view.findViewById(R.id.tv_press2);
            TextView tvHumedad = view.findViewById(R.id.tv_hum);
            TextView tvNubes = view.findViewById(R.id.tv_cloud);
            TextView tvLluvia = view.findViewById(R.id.tv_rain);
            TextView tvViento = view.findViewById(R.id.tv_wind);
            TextView tvTemp = view.findViewById(R.id.tv_temp);
            TextView tvTemp4 = view.findViewById(R.id.tv_temp4);
            TextView tvUV = view.findViewById(R.id.tv_uv);
            TextView tvVisibilidad = view.findViewById(R.id.tv_visible);

            int oicon = weather.hourly.weather_code[i];
            boolean noDayLight = weather.hourly.is_day[i] == 0;
            int iweath = Forecast.getWeatherIndex(oicon);
            int iconDrawable = Forecast.getIconRes(iweath, noDayLight);
            String weathDesc = Forecast.getWeatherDesc(iweath);

            imageView.setImageResource(iconDrawable);
            tvDesc.setText(weathDesc);
            // If the timestamp cannot be parsed, the color stays 0, which is a fully transparent
            // background.
            int color = 0;

            // Parsing the local timestamp into a Calendar supplies both the hour used for the tint
            // and the displayed date.
            try {
                Date d = lectFmt.parse(weather.hourly.time[i]);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(d.getTime());
                color = getColorForHour(cal);
                tvFecha.setText(fmt2.format(cal.getTime()));
            } catch (Exception e) {
                // Shit happens, don't care
            }


            // A tempFactor above 1 is treated as Fahrenheit, so 32 is added after scaling; 20 with
            // a factor of 1.8 shows 68.0.
            tvTemp.setText(String.format(Aplicacion.systemLocale, "%.1f%s", weather.hourly.temperature_2m[i] * Aplicacion.instance.config.tempFactor + (Aplicacion.instance.config.tempFactor > 1 ? 32 : 0), Aplicacion.instance.config.tempUnit));
            tvTemp4.setText(String.format(Aplicacion.systemLocale, "(%.1f%s)", weather.hourly.apparent_temperature[i] * Aplicacion.instance.config.tempFactor + (Aplicacion.instance.config.tempFactor > 1 ? 32 : 0), Aplicacion.instance.config.tempUnit));
            // Both pressures and the visibility are scaled by the configured unit factors and
            // rounded to whole numbers.
            tvPresion2.setText(String.format(Aplicacion.systemLocale,"%.0f %s", weather.hourly.pressure_msl[i] * Aplicacion.instance.config.pressureFactor, Aplicacion.instance.config.pressureUnit));
            tvPresion.setText(String.format(Aplicacion.systemLocale,"%.0f %s", weather.hourly.surface_pressure[i] * Aplicacion.instance.config.pressureFactor, Aplicacion.instance.config.pressureUnit));
            tvVisibilidad.setText(String.format(Aplicacion.systemLocale,"%.0f %s", weather.hourly.visibility[i] * Aplicacion.instance.config.distanceFactor, Aplicacion.instance.config.distanceUnit));
            tvUV.setText(String.format(Aplicacion.systemLocale,"%.0f %s", weather.hourly.uv_index[i], weather.hourly_units.uv_index));
            tvNubes.setText(String.format(Aplicacion.systemLocale,"%d %s", (int) weather.hourly.cloud_cover[i], weather.hourly_units.cloud_cover));
            tvHumedad.setText(String.format(Aplicacion.systemLocale,"%d %s", (int) (weather.hourly.relative_humidity_2m[i]), weather.hourly_units.relative_humidity_2m));
            // Precipitation stays in mm when the small-distance unit is "cm"; otherwise it is
            // multiplied by 0.0393701, so 2.5 becomes 0.10 in.
            float mf = "cm".equals(Aplicacion.instance.config.smallDistanceUnit) ? 1f : 0.0393701F;
            String sufrain = mf==1? "mm":"in";
            tvLluvia.setText(String.format(Aplicacion.systemLocale,"%,.2f %s (%d%s)", weather.hourly.precipitation[i] * mf, sufrain, (int) weather.hourly.precipitation_probability[i], weather.hourly_units.precipitation_probability));
            ValueFormatter oruxUnit = Aplicacion.instance.config.speedConverter;
            // The factor 0.277778 is 1000/3600, so 36 km/h becomes 10 m/s before the configured
            // speed converter is applied.
            double valor = oruxUnit.convert(weather.hourly.wind_speed_10m[i] * 0.277778);
            // The wind direction is zero-padded to three digits, so 5 shows as 005.
            tvViento.setText(String.format(Aplicacion.systemLocale, "%.1f %s (%03d%s)", valor, Aplicacion.instance.config.speedUnitLabel, (int) weather.hourly.wind_direction_10m[i], weather.hourly_units.wind_direction_10m));

            View layoutPrincipal = view.findViewById(R.id.ll_m);
            // Applied last, so the tint reflects this row's hour even when the view is recycled.
            layoutPrincipal.setBackgroundColor(color);
            return view;

        }
    }

}
