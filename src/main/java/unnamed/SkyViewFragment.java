/*
 * A sky-view screen for GNSS status: it shows position, altitude above the geoid, DOP values, fix
 * quality and a sortable satellite table, next to a compass that plots the satellites. onResume
 * registers three listeners (location bearing events, the orientation sensor and a GNSS listener)
 * and onPause removes them, so updates arrive only while the fragment is resumed. GNSS callbacks
 * are throttled, copied into the shared satellites list, sorted by the chosen column and pushed to
 * both the RecyclerView adapter and the compass. The options menu toggles GPS versus sensor
 * compass orientation, starts or stops NMEA logging to a file, and can reset GPS aiding data.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.petr_s.nmea.MyLocation;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.CompassViewSky;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

public class SkyViewFragment extends Fragment {

    /**
     * Bound in onCreateView and written from the GNSS callbacks; they stay null until the view is
     * inflated.
     */
    public TextView latView, lonView, altitudeView, geoidView, hdopView, vdopView, pdopView, fixView, countView;
    public CompassViewSky compassView;
    public RecyclerView satelliteList;
    public int width;
    public boolean landscape;
    public boolean logging;
    public MenuItem gpsMenuItem;

    /**
     * The single list the adapter reads; onSatelliteStatus replaces its contents and
     * sortAndRefresh reorders it in place.
     */
    public final List<SatelliteInfo> satellites = new ArrayList<>();
    public final OrientationSensor orientationSensor = OrientationSensor.getInstance();
    public float bearing;
    /**
     * Index into columnIds and the column argument of compareBy; the default 1 sorts by
     * constellation, then by prn.
     */
    public int sortColumn = 1;

    public final GeoidModel geoidModel = new GeoidModel();
    public com.github.petr_s.nmea.NMEAParser.c_2 lastGga;
    public MyLocation lastLocation;
    public boolean sortReversed;
    public NmeaLogger nmeaLogger;
    /**
     * Order must match the column numbers in onColumnHeaderClick, because the previous header's
     * icon is found via columnIds[sortColumn].
     */
    public final int[] columnIds = new int[]{R.id.s_id, R.id.s_sat, R.id.s_az, R.id.s_ele, R.id.s_snr};
    /**
     * One visibility flag per ConstellationType.index, all shown at start; toggleConstellation
     * flips them and the compass receives the array with each satellite update.
     */
    public final boolean[] constellationFilters = new boolean[]{
            true, true, true, true, true, true, true, true
    };

    public final OrientationSensor.OrientationListener orientationListener = new OrientationSensor.OrientationListener() {

        @Override
        public void onOrientationChanged(float azimuth, float pitch, float roll) {
            if (compassView != null) {
                // The smoothed bearing only gates redraws: a change under one degree is ignored,
                // e.g. bearing 14 and azimuth 14.5 returns early.
                if (Math.abs(bearing - azimuth) < 1) return;
                // Exponential smoothing, e.g. bearing 10 and azimuth 20 gives 0.6*10 + 0.4*20 =
                // 14; the compass itself is still given the raw azimuth of 20.
                bearing = bearing * .6f + .4f * azimuth;
                compassView.setBearing(azimuth, false);
                compassView.invalidate();
            }
        }
    };
    public final LocationListener2 locationCallback = this::onBearingEvent;

    public final LocationService.GnssListener gnssListener = new LocationService.GnssListener() {
        // Last accepted times per kind of update, used to throttle the callbacks below.
        public long satelliteUpdateTime;
        public long dopUpdateTime;
        public long locationUpdateTime;

        @Override
        public void onLocation(MyLocation location) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Calls within 900 ms of the last accepted one are dropped, e.g. accepted at 1000,
            // ignored at 1500, accepted at 1950; lastLocation is only refreshed on accepted calls.
            if (currentTimeMillis - locationUpdateTime < 900) {
                return;
            }
            locationUpdateTime = currentTimeMillis;
            if (location.e()) {
                lastLocation = location;
                // Also kept in lastLocation so showEllipsoidalAltitude can recompute the altitude
                // breakdown later on a tap.
                final double geoidHeight = geoidModel.getHeight(location.getLatitude(), location.getLongitude());

                latView.setText("LAT: " + CoordinateFormatter.formatLatitude(location.getLatitude(), Aplicacion.instance.config.marginTop, false, false));
                lonView.setText("LON: " + CoordinateFormatter.formatLongitude(location.getLongitude(), Aplicacion.instance.config.marginTop, false, false));
                // The shown altitude is the location altitude plus the geoid height, e.g. 100 m
                // and -50 m gives 50 m.
                altitudeView.setText(String.format("%s: %s", getString(R.string.alt_msl), DistanceFormatter.formatAltitude(location.getAltitude() + geoidHeight)));
                geoidView.setText(String.format(Aplicacion.systemLocale, "%s: %.2f %s", getString(R.string.geoid), -Aplicacion.instance.config.altitudeFactor * geoidHeight, Aplicacion.instance.config.altitudeUnit));
            } else {
                latView.setText("LAT: --");
                lonView.setText("LON: --");
                altitudeView.setText(String.format("%s: --", getString(R.string.alt_msl)));
                geoidView.setText(String.format("%s: --", getString(R.string.geoid)));
            }
            // Written on every accepted call, whether or not the branch above filled the
            // coordinate fields.
            fixView.setText(String.format("%s: %s", getString(R.string.fix_quality), location.a()));
        }

        @Override
        public void onSatelliteStatus(
                final List<SatelliteInfo> satellites,
                final float hdop,
                final float vdop,
                final float pdop,
                final com.github.petr_s.nmea.NMEAParser.c_2 gga,
                final int usedInFixCount) {

            final long currentTimeMillis = System.currentTimeMillis();
            // Nothing is updated before the view exists, which also keeps the TextViews below from
            // being null.
            if (compassView == null) return;

            // The satellite table and sky plot refresh at most every 500 ms, on a timer separate
            // from the DOP one.
            if (satellites != null && currentTimeMillis - satelliteUpdateTime > 500) {
                satelliteUpdateTime = currentTimeMillis;
                // Copies into the fragment's own list so sorting does not reorder the caller's
                // list; the compass still receives the incoming list.
                SkyViewFragment.this.satellites.clear();
                SkyViewFragment.this.satellites.addAll(satellites);
                sortAndRefresh();

                compassView.setData(satellites, constellationFilters);
                compassView.invalidate();
                // Uses the gga kept from an earlier call, since lastGga is updated only in the DOP
                // block below.
                if (lastGga != null) {
                    countView.setText(String.format(Aplicacion.systemLocale, "%s: %s (%d/%d)", getString(R.string.om_tipo), lastGga.b, usedInFixCount, satellites.size()));
                }
            }

            // A null gga keeps the previous one, and a negative DOP leaves the previous text
            // unchanged.
            if (currentTimeMillis - dopUpdateTime > 500) {
                if (gga != null) {
                    lastGga = gga;
                }
                dopUpdateTime = currentTimeMillis;
                if (hdop >= 0) {
                    hdopView.setText(String.format(Aplicacion.systemLocale, "hdop: %.1f", hdop));
                }
                if (vdop >= 0) {
                    vdopView.setText(String.format(Aplicacion.systemLocale, "vdop: %.1f", vdop));
                }
                if (pdop >= 0) {
                    pdopView.setText(String.format(Aplicacion.systemLocale, "pdop: %.1f", pdop));
                }
            }
        }

        @Override
        public void onNmeaMessage(final String message) {
            // Each message is flushed at once, so the file holds every line written so far while
            // logging continues.
            if (nmeaLogger != null && logging) {
                nmeaLogger.write(message);
                nmeaLogger.flush();
            }
        }
    };


    /**
     * Asks the GPS provider to delete its aiding data and then to inject XTRA and time data again;
     * the delete runs first so the injections are not wiped.
     */
    public static void resetGpsAiding() {
        final LocationManager lm = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);

        lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
        final Bundle bundle = new Bundle();
        lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
        lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);
    }

    /**
     * Ignored when the fragment is not resumed or the compass is not yet bound.
     */
    private void onBearingEvent(final LocationEvent event) {
        if (!isResumed() || compassView == null) return;

        compassView.setBearing(event.location.getBearing(), true);
    }

    /**
     * Tap handler for the altitude field; shows a dialog with five formatted values built from
     * lastLocation and the geoid height, and does nothing before a valid location has been stored.
     */
    private void showEllipsoidalAltitude(final View view) {
        if (lastLocation == null) return;
        final double ellipsoidalAltitude = lastLocation.getAltitude();
        final double wgs84Altitude = lastLocation.c();
        final double geoidHeight = geoidModel.getHeight(lastLocation.getLatitude(), lastLocation.getLongitude());
        final String message = getString(
                R.string.ell_alt,
                DistanceFormatter.formatAltitude(ellipsoidalAltitude),
                DistanceFormatter.formatAltitude(wgs84Altitude),
                DistanceFormatter.formatAltitude(-geoidHeight),
                DistanceFormatter.formatAltitude(ellipsoidalAltitude - wgs84Altitude),
                DistanceFormatter.formatAltitude(ellipsoidalAltitude + geoidHeight)
        );
        MessageDialog d = MessageDialog.create(getString(R.string.info), message, false);
        d.showDialog(getActivity().getSupportFragmentManager(), "cr", true);
    }

    /**
     * Maps the clicked constellation button to its ConstellationType.index and flips that flag;
     * the compass uses the new value with the next satellite update.
     */
    private void toggleConstellation(final View view) {
        int idx = 0;
        final int id = view.getId();
        if (id == R.id.navstar) {
            idx = ConstellationType.NAVSTAR.index;
        } else if (id == R.id.glonass) {
            idx = ConstellationType.GLONASS.index;
        } else if (id == R.id.galileo) {
            idx = ConstellationType.GALILEO.index;
        } else if (id == R.id.qzss) {
            idx = ConstellationType.QZSS.index;
        } else if (id == R.id.irnss) {
            idx = ConstellationType.IRNSS.index;
        } else if (id == R.id.beidou) {
            idx = ConstellationType.BEIDOU.index;
        } else if (id == R.id.sbas) {
            idx = ConstellationType.SBAS.index;
        }
        constellationFilters[idx] = !constellationFilters[idx];
        // hidden constellations get a grey background
        view.setBackgroundColor(constellationFilters[idx] ? 0 : 0xaa808080);
    }

    /**
     * The item ids 10100, 11022 and 10022 must match those tested in onMenuItemClicked.
     */
    private void addMenuItems(Menu menu, MenuInflater inflater) {
        gpsMenuItem = menu.add(0, 10100, 10100, getString(R.string.or_gps)).setCheckable(true);
        gpsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Sets the checkbox from the compass so the menu matches the saved preference.
        updateGpsMenuCheck();

        MenuItem saveRawAgpsItem = menu.add(0, 11022, 10000, getString(R.string.down_agps));
        saveRawAgpsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem saveLogItem = menu.add(0, 10022, 10000, getString(R.string.q_save_nmea));
        saveLogItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Returns false for ids it does not own so onOptionsItemSelected can fall through to the
     * superclass.
     */
    private boolean onMenuItemClicked(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == 10100) {
            if (compassView != null) {
                compassView.setGpsOriented(
                        !compassView.getGpsOriented()
                );
                Aplicacion.instance.showMessage(compassView.getGpsOriented() ? R.string.gps : R.string.brujula, 1, 4);
            }
            // Persists the choice under "compass_gps", which onCreateView reads to restore the
            // orientation mode.
            PreferenceStore.getPreferences().edit()
                    .putBoolean("compass_gps", compassView.getGpsOriented()).apply();
            updateGpsMenuCheck();
            return true;
        } else if (itemId == 10022) {
            // The same item both stops an active log and starts a new one.
            if (logging) {
                Aplicacion.instance.showMessage(R.string.stop_log_nmea, 1, 4);
                stopLogging();
            } else {
                final String saveDir = Aplicacion.instance.config.logDir;
                // The name comes from the current time in milliseconds, so each log gets a new
                // file; logging starts only when the dialog is confirmed.
                final String fname = "NMEA_LOG_" + System.currentTimeMillis() + ".txt";
                MessageDialog md = MessageDialog.create(getString(R.string.info),
                        getString(R.string.save_nmea, fname, saveDir),
                        true);
                md.setOnConfirm(() -> {
                    saveNmeaLog(fname);
                });
                md.showDialog(getActivity().getSupportFragmentManager(), "cr", true);
            }
            return true;
        } else if (itemId == 11022) {
            showAgpsDialog();
            return true;
        }
        return false;
    }

    private void updateGpsMenuCheck() {
        if (gpsMenuItem != null && compassView != null) {
            gpsMenuItem.setChecked(compassView.getGpsOriented());
        }
    }

    public final void showAgpsDialog() {
        // Does nothing when AGPS is disabled in the config; otherwise the reset runs only on
        // confirmation.
        if (!Aplicacion.instance.config.agpsEnabled) return;
        MessageDialog md = MessageDialog.createFromResources(R.string.options, R.string.save_agps, true);
        md.setOnConfirm(() -> {
            resetGpsAiding();
        });
        md.showDialog(getActivity().getSupportFragmentManager(), "cra", true);
    }

    /**
     * A click on the current sort column reverses the order; a click on another column clears the
     * old header icon and sorts that column in its base order. An unmatched id counts as column 0.
     */
    public final void onColumnHeaderClick(View header, View view) {
        final int id = view.getId();
        int clickedColumn = 0;
        if (id == R.id.s_id) {
            clickedColumn = 0;
        } else if (id == R.id.s_sat) {
            clickedColumn = 1;
        } else if (id == R.id.s_az) {
            clickedColumn = 2;
        } else if (id == R.id.s_ele) {
            clickedColumn = 3;
        } else if (id == R.id.s_snr) {
            clickedColumn = 4;
        }

        if (clickedColumn == sortColumn) {
            sortReversed = !sortReversed;
        } else {
            // Must run before sortColumn is updated below, since it locates the previous column's
            // header.
            TextView tw = header.findViewById(columnIds[sortColumn]);
            tw.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            sortReversed = false;
        }

        // draw icons
        final int iconId = sortReversed ? R.drawable.down : R.drawable.up;
        TextView clickedTextView = (TextView) view;
        clickedTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
        sortColumn = clickedColumn;
        sortAndRefresh();
    }

    public final void saveNmeaLog(String fname) {
        startLogging(fname);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The display width is a default that the "ancho" argument can override; "apaisado"
        // selects the landscape layout.
        width = getResources().getDisplayMetrics().widthPixels;
        if (bundle != null) {
            width = bundle.getInt("ancho", width);
            landscape = bundle.getBoolean("apaisado", false);
        }
        // Inflated with no parent, so the layout's root layout params are not applied.
        View viewGroup = inflater.inflate(landscape ? R.layout.fragment_sky_view_land : R.layout.fragment_sky_view, null);
        latView = viewGroup.findViewById(R.id.tv1);
        lonView = viewGroup.findViewById(R.id.tv2);
        altitudeView = viewGroup.findViewById(R.id.tv3);
        altitudeView.setOnClickListener(this::showEllipsoidalAltitude);
        geoidView = viewGroup.findViewById(R.id.tv4);
        hdopView = viewGroup.findViewById(R.id.tv7);
        vdopView = viewGroup.findViewById(R.id.tv8);
        pdopView = viewGroup.findViewById(R.id.tv9);
        fixView = viewGroup.findViewById(R.id.tv5);
        countView = viewGroup.findViewById(R.id.tv6);

        View.OnClickListener onConst = this::toggleConstellation;
        viewGroup.findViewById(R.id.navstar).setOnClickListener(onConst);
        viewGroup.findViewById(R.id.glonass).setOnClickListener(onConst);
        viewGroup.findViewById(R.id.galileo).setOnClickListener(onConst);
        viewGroup.findViewById(R.id.beidou).setOnClickListener(onConst);
        viewGroup.findViewById(R.id.sbas).setOnClickListener(onConst);
        viewGroup.findViewById(R.id.qzss).setOnClickListener(onConst);
        viewGroup.findViewById(R.id.irnss).setOnClickListener(onConst);

        // The closure passes the whole inflated view as the header so onColumnHeaderClick can find
        // the other column headers.
        View.OnClickListener onSort = v -> {
            onColumnHeaderClick(viewGroup, v);
        };
        viewGroup.findViewById(R.id.s_id).setOnClickListener(onSort);
        viewGroup.findViewById(R.id.s_az).setOnClickListener(onSort);
        viewGroup.findViewById(R.id.s_ele).setOnClickListener(onSort);
        viewGroup.findViewById(R.id.s_sat).setOnClickListener(onSort);
        viewGroup.findViewById(R.id.s_snr).setOnClickListener(onSort);

        satelliteList = viewGroup.findViewById(R.id.lv);
        satelliteList.setLayoutManager(new LinearLayoutManager(getActivity()));
        satelliteList.setAdapter(new SatelliteAdapter());

        compassView = viewGroup.findViewById(R.id.compass);
        if (!landscape) {
            ViewGroup.LayoutParams lp = compassView.getLayoutParams();
            // Portrait makes the compass a square of the width minus 120 density-scaled units,
            // e.g. 1080 px at density 3 gives 1080 - 360 = 720 px.
            lp.width = lp.height = (int) (width - 120 * Aplicacion.instance.config.density);
            compassView.setLayoutParams(lp);
        }

        final boolean gpsOriented = PreferenceStore.getPreferences().getBoolean("compass_gps", false);
        compassView.setGpsOriented(gpsOriented);

        // The menu is bound to the view lifecycle and shown only while resumed, so its items go
        // away with the view.
        // The fragment's options menu (MenuHost isn't in this androidx core) shows the items.
        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                addMenuItems(menu, menuInflater);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                return onMenuItemClicked(item);
            }
        };
        setHasOptionsMenu(true);
        // Runs once the compass has its restored mode, though gpsMenuItem stays null until the
        // menu is created.
        updateGpsMenuCheck();
        return viewGroup;
    }

    /**
     * Set in onCreateView; until then the two menu callbacks below do nothing with it.
     */
    public MenuProvider menuProvider;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuProvider != null) menuProvider.onCreateMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuProvider != null && menuProvider.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Reversing swaps the arguments instead of negating the result.
     */
    public final int compareSatellites(SatelliteInfo a, SatelliteInfo b) {
        if (sortReversed) {
            return compareBy(b, a, sortColumn);
        }
        return compareBy(a, b, sortColumn);
    }

    /**
     * Each call creates a new logger and opens the named file in the configured log directory.
     */
    public final void startLogging(String filename) {
        logging = true;
        nmeaLogger = new NmeaLogger();
        nmeaLogger.open(filename, Aplicacion.instance.config.logDir);
    }

    /**
     * Resorts the shared list and redraws every row; satelliteList must already be bound, which
     * holds once the GNSS listener runs, since it is registered only in onResume.
     */
    public final void sortAndRefresh() {
        satellites.sort(this::compareSatellites);
        satelliteList.getAdapter().notifyDataSetChanged();
    }


    /**
     * Columns 0 and 1 sort ascending by prn and by constellation index, each breaking ties with
     * the other. Columns 2 to 4 sort descending, since b is subtracted from a, and the float gap
     * is turned into a sign so a fraction is not lost, e.g. snr 35.5 versus 35.2 gives -0.3, then
     * -1, putting the stronger satellite first. Any other column falls back to prn.
     */
    public final int compareBy(SatelliteInfo a, SatelliteInfo b, final int column) {
        switch (column) {
            case 0:
                // by id, ties broken by constellation
                int t = a.prn - b.prn;
                if (t == 0) {
                    return compareBy(a, b, 1);
                }
                return t;
            case 1:
                int sc = a.constellation.index - b.constellation.index;
                if (sc != 0) {
                    return sc;
                }
                return a.prn - b.prn;
            case 2:
                float df = b.getAzimuth() - a.getAzimuth();
                return df > 0 ? 1 : df < 0 ? -1 : 0;
            case 3:
                float de = b.getElevation() - a.getElevation();
                return de > 0 ? 1 : de < 0 ? -1 : 0;
            case 4:
                float dc = b.getSnr() - a.getSnr();
                return dc > 0 ? 1 : dc < 0 ? -1 : 0;
        }
        return a.prn - b.prn;
    }

    /**
     * Safe to call when nothing is logging; it also runs on every pause, so leaving the screen
     * ends a log.
     */
    public final void stopLogging() {
        logging = false;
        if (nmeaLogger != null) {
            nmeaLogger.flush();
            nmeaLogger.close();
        }
        nmeaLogger = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes exactly the listeners that onResume adds, so the fragment gets no callbacks
        // while paused.
        stopLogging();
        Aplicacion.instance.progressNotifier.unsubscribe(LocationEvent.TYPE, locationCallback);
        orientationSensor.removeListener(orientationListener);
        // Passing null drops this fragment's GNSS listener.
        LocationService.getInstance().setGnssListener(null);
    }


    @Override
    public void onResume() {
        super.onResume();
        Aplicacion.instance.progressNotifier.subscribe(LocationEvent.TYPE, locationCallback);
        orientationSensor.addListener(orientationListener);
        LocationService.getInstance().setGnssListener(gnssListener);
    }

    public class SatelliteAdapter extends RecyclerView.Adapter<SatelliteAdapter.SatelliteViewHolder> {
        /**
         * Resolved once when the adapter is built in onCreateView.
         */
        public int grayColor = getResources().getColor(R.color.gray_r);

        @Override
        public SatelliteViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.sat_list, parent, false);
            return new SatelliteViewHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(SatelliteViewHolder holder, final int position) {
            bindSatellite(holder, position);
        }

        @Override
        public int getItemCount() {
            return satellites.size();
        }

        public void bindSatellite(SatelliteViewHolder holder, int position) {
            // Guards against a position past the end of the list, which is changed in place.
            if (position >= satellites.size()) return;
            SatelliteInfo satelliteInfo = satellites.get(position);
            holder.idView.setText(String.valueOf(satelliteInfo.prn));
            holder.aziView.setText(String.format(Aplicacion.systemLocale, "%d", (int) satelliteInfo.getAzimuth()));
            holder.eleView.setText(String.format(Aplicacion.systemLocale, "%d", (int) satelliteInfo.getElevation()));
            // Tracked satellites show a "(2)" suffix and snr/doppler; others show snr only.
            if (satelliteInfo.isTracked()) {
                holder.constView.setText(String.format("%s (2)", satelliteInfo.constellation.label));
                holder.snrView.setText(String.format(Aplicacion.systemLocale, "%d/%d", (int) satelliteInfo.getSnr(), (int) satelliteInfo.getDoppler()));
            } else {
                holder.constView.setText(satelliteInfo.constellation.label);
                holder.snrView.setText(String.format(Aplicacion.systemLocale, "%d", (int) satelliteInfo.getSnr()));
            }
            holder.constView.setCompoundDrawablesRelativeWithIntrinsicBounds(satelliteInfo.constellation.iconRes, 0, 0, 0);

            // Both branches set every style property, because RecyclerView reuses holders and a
            // row would otherwise keep a previous satellite's bold or highlight.
            if (satelliteInfo.isUsedInFix()) {
                holder.idView.setTypeface(null, Typeface.BOLD);
                holder.constView.setTypeface(null, Typeface.BOLD);
                holder.idView.setBackgroundColor(grayColor);
                holder.idView.setTextColor(Aplicacion.instance.config.highlightTextColor);
            } else {
                holder.idView.setTypeface(null, Typeface.NORMAL);
                holder.constView.setTypeface(null, Typeface.NORMAL);
                holder.idView.setBackgroundColor(0);
                holder.idView.setTextColor(Aplicacion.instance.config.textColor);
            }
        }

        /**
         * Caches the row's five TextViews so binding does not search the row again for each
         * update.
         */
        public class SatelliteViewHolder extends RecyclerView.ViewHolder {
            public TextView idView, constView, aziView, eleView, snrView;
            public ViewGroup root;

            public SatelliteViewHolder(ViewGroup view) {
                super(view);
                idView = view.findViewById(R.id.tvId);
                constView = view.findViewById(R.id.tvConst);
                aziView = view.findViewById(R.id.tvAzi);
                eleView = view.findViewById(R.id.tvEle);
                snrView = view.findViewById(R.id.tvSrn);
                root = view;
            }
        }
    }
}
