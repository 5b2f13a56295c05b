/*
 * Downloads an NTRIP caster's source table and lists its mountpoints. It returns the one the user
 * picks to the calling activity. loadItems starts an NtripClient using the server, port and
 * credentials stored in preferences. Outcome messages from the client are handled in
 * manageHandlerMessage. A table body is parsed into MountEntry objects on the worker executor,
 * with distances to the last known location, and then appended on the UI thread. Sorting copies
 * the list, sorts the copy on the worker and swaps it back in on the UI thread. Every UI-thread
 * continuation first checks isFinishing, since the activity may be closing while work is pending.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AlertDialogBuilder;
import unnamed.GeoUtils;
import unnamed.LocationService;
import unnamed.NtripClient;
import unnamed.PreferenceStore;
import unnamed.PrefsHelper;

public class ActivityNtripSourceTable extends ActivityGenericList {
    /**
     * Set in loadItems and set to null once an outcome message arrives, so later stop calls in
     * onDestroy or the cancel path are skipped.
     */
    public NtripClient ntripClient;
    /**
     * Backing list for the adapter, changed only on the UI thread; workers only ever sort or build
     * separate lists.
     */
    public final List<MountEntry> entries = new ArrayList<>();
    /**
     * Given to the NtripClient built in loadItems.
     */
    public final MiSherlockFragmentActivity.ActivityHandler handler = new MiSherlockFragmentActivity.ActivityHandler(this);
    /**
     * Shared by every row; bindItem tags each row view with its position so onEntryClick can find
     * the entry.
     */
    public final View.OnClickListener itemClickListener;
    public Menu optionsMenu;

    public ActivityNtripSourceTable() {
        super();
        itemClickListener = v -> onEntryClick(v);
    }

    /**
     * Double.compare orders NaN above every number, so entries without a known distance sort last.
     */
    public static int compareByDistance(MountEntry a, MountEntry b) {
        return Double.compare(a.distance, b.distance);
    }

    public static int compareByName(MountEntry a, MountEntry b) {
        return a.mountpoint.compareTo(b.mountpoint);
    }

    /**
     * Free entries (fee false) come before paid ones: a free and b paid gives -1. Equal fees
     * return 0, and List.sort is stable, so such entries keep their previous order.
     */
    public static int compareByFee(MountEntry a, MountEntry b) {
        if (a.fee == b.fee) {
            return 0;
        }
        return a.fee ? 1 : -1;
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        // Code 112 carries the table text in msg.obj. The listed failure codes carry an optional
        // detail, and 114 gets the unauthorized text. Each branch stops and drops the client,
        // since any of these ends the download; other codes are ignored.
        switch (msg.what) {
            case 112:
                if (ntripClient != null) {
                    ntripClient.stop();
                }
                ntripClient = null;
                loadTable((String) msg.obj);
                break;
            case 101:
            case 118:
            case 120:
            case 198:
            case 199:
                if (ntripClient != null) {
                    ntripClient.stop();
                }
                ntripClient = null;
                showError(msg.obj != null ? msg.obj.toString() : "");
                break;
            case 114:
                if (ntripClient != null) {
                    ntripClient.stop();
                }
                ntripClient = null;
                showError(getString(R.string.ntrip_unauth));
                break;
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.generic_tv_list3;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.ntrip_st);
    }

    @Override
    public int getSwipeDirs() {
        return 0;
    }

    @Override
    public int countItems() {
        return entries.size();
    }

    @Override
    public void removeItemAt(int position) {
    }

    @Override
    public void bindItem(int position, View view, ActivityGenericList.ItemViewHolder holder) {
        TextView tvMain = view.findViewById(R.id.Tv_1);
        TextView tvDetail = view.findViewById(R.id.Tv_2);

        MountEntry entry = entries.get(position);
        tvMain.setText(String.format("%s (%s)", entry.mountpoint, entry.country));

        // Locale.US keeps a dot as the decimal separator in the coordinates. The distance part
        // uses the default locale and the configured unit factor, or "?" when no distance was
        // computed.
        String summary = String.format(
                Locale.US,
                "Format: %s; Authentication: %s; Requires GGA: %s; Fee: %s; Lat/Lon: %.2f/%.2f; Distance to: %s",
                entry.format,
                entry.authentication,
                entry.requiresGga ? getString(R.string.yes) : getString(R.string.no),
                entry.fee ? getString(R.string.yes) : getString(R.string.no),
                entry.latitude,
                entry.longitude,
                Double.isNaN(entry.distance) ? "?" :
                        String.format(
                                Locale.getDefault(),
                                "%.2f %s",
                                entry.distance * Aplicacion.instance.config.distanceFactor,
                                Aplicacion.instance.config.distanceUnit
                        )
        );

        tvDetail.setText(summary);
        // Read back in onEntryClick as the row's index into entries.
        view.setTag(position);
        view.setOnClickListener(itemClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The three sort items behave like radio buttons: the chosen one is checked and the other
        // two unchecked. optionsMenu must already have been set by onCreateOptionsMenu.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.bt_name) {
            item.setChecked(true);
            sortByNameAsync();
            optionsMenu.findItem(R.id.bt_dist).setChecked(false);
            optionsMenu.findItem(R.id.bt_free).setChecked(false);
        } else if (id == R.id.bt_dist) {
            item.setChecked(true);
            sortByDistanceAsync();
            optionsMenu.findItem(R.id.bt_name).setChecked(false);
            optionsMenu.findItem(R.id.bt_free).setChecked(false);
        } else if (id == R.id.bt_free) {
            item.setChecked(true);
            sortByFeeAsync();
            optionsMenu.findItem(R.id.bt_name).setChecked(false);
            optionsMenu.findItem(R.id.bt_dist).setChecked(false);
        }
        return true;
    }

    @Override
    public void loadItems(Bundle arguments) {
        // The port falls back to 2101 when unset; missing server or login values become empty
        // strings.
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName);
        String server = prefs.getString("ntrip_server", "");
        String user = prefs.getString("ntrip_user", "");
        String password = prefs.getString("ntrip_pass", "");
        int port = PrefsHelper.getInt(prefs, "ntrip_port", 2101);

        // The download starts immediately and a progress dialog is shown. Cancelling that dialog
        // stops the client and closes the activity.
        ntripClient = new NtripClient.Builder()
                .setHandler(handler)
                .setCredentials(user, password)
                .setServer(server, port, "", "ntripv1")
                .build();
        ntripClient.start();

        displayProgressDialog(getString(R.string.down_st), this::onProgressCancelled, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.selection_ntrip, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ntripClient != null) {
            ntripClient.stop();
        }
    }

    /**
     * Finishes without calling setResult, so the caller gets the default canceled result.
     */
    public final void onProgressCancelled(DialogInterface dialog) {
        if (ntripClient != null) {
            ntripClient.stop();
        }
        finish();
    }

    /**
     * Posts to the UI thread before the dialog is touched and the activity finished.
     */
    public final void showError(String message) {
        runOnUiThread(() -> showConnectionError(message));
    }

    public final void showConnectionError(String message) {
        // Skipped once finishing, so a second error message does not toast again.
        if (isFinishing()) {
            return;
        }
        dismissProgressDialog();
        safeToast(getString(R.string.error_conecting) + " " + message, 3);
        finish();
    }

    public final void loadTable(String body) {
        if (isFinishing()) {
            return;
        }
        // A null body means no table: the progress dialog is closed on the UI thread and an
        // empty-table toast is shown. Any other body is parsed on the worker executor.
        if (body == null) {
            runOnUiThread(this::dismissProgressIfAlive);
            safeToast(R.string.empty_table, 3);
            return;
        }

        Aplicacion.instance.getWorkerExecutor().submit(() -> fetchTable(body));
    }

    /**
     * Runs on the worker. Without a last location, lat and lon stay NaN, so parseEntry leaves
     * every distance NaN and rows show "?".
     */
    public final void fetchTable(String body) {
        double lat = Double.NaN;
        double lon = Double.NaN;
        Location location = LocationService.getInstance().getLastLocation(true);
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        List<MountEntry> parsed = MountEntry.parseEntries(body, lat, lon);
        runOnUiThread(() -> appendEntries(parsed));
    }

    public final void dismissProgressIfAlive() {
        if (isFinishing()) {
            return;
        }
        dismissProgressDialog();
    }

    /**
     * Adds to the list rather than replacing it, then warns when the table yielded no usable STR
     * lines.
     */
    public final void appendEntries(List<MountEntry> parsed) {
        if (isFinishing()) {
            return;
        }

        dismissProgressDialog();
        entries.addAll(parsed);
        refreshList();

        if (entries.isEmpty()) {
            safeToast(R.string.empty_table, 3);
        }
    }

    /**
     * Snapshot taken on the UI thread, so the worker sorts a private copy and never touches
     * entries while the list is drawn from it.
     */
    public final void sortByNameAsync() {
        List<MountEntry> list = new ArrayList<>(entries);
        Aplicacion.instance.getWorkerExecutor().submit(() -> applyNameSort(list));
    }

    /**
     * Runs on the worker; the sorted copy replaces entries on the UI thread.
     */
    public final void applyNameSort(List<MountEntry> list) {
        list.sort(ActivityNtripSourceTable::compareByName);
        runOnUiThread(() -> replaceEntriesByName(list));
    }

    public final void replaceEntriesByName(List<MountEntry> list) {
        if (isFinishing()) {
            return;
        }

        entries.clear();
        entries.addAll(list);
        refreshList();
    }

    public final void sortByFeeAsync() {
        List<MountEntry> list = new ArrayList<>(entries);
        Aplicacion.instance.getWorkerExecutor().submit(() -> applyFeeSort(list));
    }

    public final void applyFeeSort(List<MountEntry> list) {
        list.sort(ActivityNtripSourceTable::compareByFee);
        runOnUiThread(() -> replaceEntriesByFee(list));
    }

    public final void replaceEntriesByFee(List<MountEntry> list) {
        if (isFinishing()) {
            return;
        }

        entries.clear();
        entries.addAll(list);
        refreshList();
    }

    public final void sortByDistanceAsync() {
        List<MountEntry> list = new ArrayList<>(entries);
        Aplicacion.instance.getWorkerExecutor().submit(() -> applyDistanceSort(list));
    }

    public final void applyDistanceSort(List<MountEntry> list) {
        list.sort(ActivityNtripSourceTable::compareByDistance);
        runOnUiThread(() -> replaceEntriesByDistance(list));
    }

    public final void replaceEntriesByDistance(List<MountEntry> list) {
        if (isFinishing()) {
            return;
        }

        entries.clear();
        entries.addAll(list);
        refreshList();
    }

    /**
     * Asks for confirmation. The dialog is not cancelable, so back or outside taps don't close it;
     * only a button does.
     */
    public final void onEntryClick(View v) {
        int position = (Integer) v.getTag();
        new AlertDialogBuilder.Builder(this)
                .setMessage(R.string.sel_mp_ntrip)
                .setPositiveButton(R.string.ok, (dialog, which) -> onEntrySelected(position, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Returns the mountpoint name and whether it requires GGA as extras, with RESULT_OK.
     */
    public final void onEntrySelected(int index, DialogInterface dialog, int which) {
        MountEntry entry = entries.get(index);
        Intent data = new Intent();
        data.putExtra("ntrip_mount", entry.mountpoint);
        data.putExtra("req_gga", entry.requiresGga);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * One STR record of the source table; distance stays NaN unless a reference position was
     * known.
     */
    public static class MountEntry {
        public String mountpoint;
        public String identifier;
        public String format;
        public String formatDetails;
        public int carrier;
        public String navSystem;
        public String network;
        public String country;
        public double latitude;
        public double longitude;
        public boolean requiresGga;
        public boolean networkSolution;
        public String generator;
        public String compression;
        public String authentication;
        public boolean fee;
        public int bitrate;
        public double distance = Double.NaN;

        // Parses one STR record of the source table; any other line yields null
        public static MountEntry parseEntry(String line, double lat, double lon) {
            MountEntry entry = new MountEntry();
            // String.split drops trailing empty strings, so a line whose last fields are empty can
            // fall under 18 parts and be rejected.
            String[] parts = line.split(";");
            if (parts.length < 18) {
                return null;
            }
            if (!"STR".equals(parts[0])) {
                return null;
            }
            entry.mountpoint = parts[1];
            entry.identifier = parts[2];
            entry.format = parts[3];
            entry.formatDetails = parts[4];
            // Non-numeric carrier, coordinate or bitrate fields throw here; parseEntries catches
            // the exception and skips the line.
            entry.carrier = Integer.parseInt(parts[5]);
            entry.navSystem = parts[6];
            entry.network = parts[7];
            entry.country = parts[8];
            entry.latitude = Double.parseDouble(parts[9]);
            entry.longitude = Double.parseDouble(parts[10]);
            // Only the exact text "1" sets requiresGga, and at 391 only "Y" sets fee; any other
            // value gives false.
            entry.requiresGga = "1".equals(parts[11]);
            entry.networkSolution = "1".equals(parts[12]);
            entry.generator = parts[13];
            entry.compression = parts[14];
            entry.authentication = parts[15];
            entry.fee = "Y".equals(parts[16]);
            entry.bitrate = Integer.parseInt(parts[17]);
            // A distance is computed only when both reference coordinates are known.
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                entry.distance = GeoUtils.distance(
                        entry.latitude, entry.longitude, lat, lon
                );
            }
            return entry;
        }

        public static List<MountEntry> parseEntries(String body, double lat, double lon) {
            List<MountEntry> list = new ArrayList<>();
            // Splits on LF or CRLF. Each line is parsed on its own, so a bad record loses only
            // that line.
            for (String line : body.split("\\r?\\n")) {
                MountEntry entry;
                try {
                    entry = parseEntry(line, lat, lon);
                } catch (Exception e) {
                    e.printStackTrace();
                    entry = null;
                }
                if (entry != null) {
                    list.add(entry);
                }
            }
            return list;
        }
    }
}
