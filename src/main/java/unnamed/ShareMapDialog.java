/*
 * Builds and runs a dialog that shares a map position in one of three ways: as plain text through
 * a send intent, through an intent made by a chosen ShareFormat, or by exporting a waypoint.
 * showShareDialog inflates the view, restores the last choice from preferences, registers an
 * orientation listener that keeps the heading in a field, and wires the buttons. Confirming calls
 * shareMap, which saves the choice, picks the GPS fix or the given location, builds and launches
 * the intent, and dismisses the dialog. The orientation listener is removed on dismissal, so it
 * lives only as long as the dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityIntentsManager;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

public class ShareMapDialog {
    /**
     * Latest azimuth from the orientation sensor, passed into the share format's intent in
     * shareMap. It stays 0 until the first reading arrives.
     */
    public float heading;
    public OrientationSensor.OrientationListener listener;

    public final void shareMap(SharedPreferences prefs, RadioButton rb_txt, RadioButton rb_file, RadioButton rb_gps, Location gpsLoc, Location loc, String name, String desc, MiSherlockFragmentActivity activity, RadioButton rb_app, Spinner spinner, ShareFormat[] fmts, double[] bounds, int zoom, MapOverlayItem item, AlertDialog dialog, View v) {
        String geora;
        double altitude;
        String message;
        // Saves 0 for text, 1 for file and 2 otherwise, the same codes that showShareDialog reads
        // back to preselect the buttons.
        prefs.edit().putInt("sp_cg_tx22", rb_txt.isChecked() ? 0 : rb_file.isChecked() ? 1 : 2).apply();
        // The device location is used only when GPS is selected and a fix is available
        Location location = rb_gps.isChecked() && gpsLoc != null ? gpsLoc : loc;
        if (rb_gps.isChecked() && gpsLoc != null) {
            // Seven decimals of a degree is about a centimetre. For example, latitude 40.4167754
            // and longitude -3.7037902 give the string 40.4167754,-3.7037902, which is reused in
            // every link below.
            geora = String.format(Locale.US, "%.7f,%.7f", Double.valueOf(gpsLoc.getLatitude()), Double.valueOf(gpsLoc.getLongitude()));
            altitude = gpsLoc.getAltitude();
        } else {
            String coords = String.format(Locale.US, "%.7f,%.7f", Double.valueOf(loc.getLatitude()), Double.valueOf(loc.getLongitude()));
            // Without a GPS fix, the altitude is looked up from the coordinates through Geodesy
            // rather than read from the location.
            altitude = Geodesy.getInstance().getAltitude(loc.getLatitude(), loc.getLongitude());
            geora = coords;
        }
        // Text sharing is tested first, so it wins if more than one of these buttons reports
        // checked.
        if (rb_txt.isChecked()) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            Aplicacion aplicacion = Aplicacion.instance;
            Object[] appNameArgs = new Object[1];
            appNameArgs[0] = aplicacion.getString(R.string.app_name);
            String text = aplicacion.getString(R.string.share_pos, appNameArgs);
            // Name and description paragraphs are added only when present. An empty description is
            // skipped, but an empty name is not.
            if (name != null) {
                StringBuilder nameBuilder = new StringBuilder().append(text).append("\n\n");
                Object[] nameArgs = new Object[1];
                nameArgs[0] = name;
                text = nameBuilder.append(Aplicacion.instance.getString(R.string.share_pos_name, nameArgs)).toString();
            }
            if (desc != null && !desc.isEmpty()) {
                StringBuilder descBuilder = new StringBuilder().append(text).append("\n\n");
                Object[] descArgs = new Object[1];
                descArgs[0] = desc;
                text = descBuilder.append(Aplicacion.instance.getString(R.string.share_pos_desc, descArgs)).toString();
            }
            // A gridFormat of 0 adds no grid line. Otherwise the third element of the formatted
            // coordinates is shown, computed for the chosen location, whether GPS or not.
            if (Aplicacion.instance.config.gridFormat != 0) {
                StringBuilder gridBuilder = new StringBuilder().append(text).append("\n\n");
                Object[] gridArgs = new Object[1];
                gridArgs[0] = CoordinateFormatter.formatCoordinates(location.getLatitude(), location.getLongitude(), Aplicacion.instance.config.gridFormat, MapSource.current(), null)[2];
                text = gridBuilder.append(Aplicacion.instance.getString(R.string.grid_coordinates, gridArgs)).toString();
            }
            // Altitude goes into the geo URI with two decimals, so 657.3 becomes
            // geo:40.4167754,-3.7037902,657.30.
            message = String.format(Locale.US, "%s\n\ngeo:%s,%.2f\nhttps://maps.google.com/maps?q=%s\nhttps://mapshare.example/position?q=%s", text, geora, Double.valueOf(altitude), geora, geora);
            intent.putExtra("android.intent.extra.TEXT", message);
            launchIntent(intent, activity);
        } else if (rb_app.isChecked()) {
            int selectedItemPosition = spinner.getSelectedItemPosition();
            // The spinner index is saved so the same format is preselected next time. It indexes
            // fmts directly because the adapter was built from that array.
            prefs.edit().putInt("int_pos", selectedItemPosition).apply();
            launchIntent(fmts[selectedItemPosition].createIntent(location, bounds, zoom, this.heading, altitude), activity);
        } else {
            // Reached when neither text nor app is checked, which is the file option.
            ExportUtils.showWaypointFormatDialog(activity, item);
        }
        // Dismissing also fires the dismiss listener, which unregisters the orientation listener.
        dialog.dismiss();
    }

    /**
     * The format spinner is enabled only while the app option is checked; the button argument is
     * ignored.
     */
    public static void setSharePos(Spinner spinner, CompoundButton rb, boolean b) {
        spinner.setEnabled(b);
    }

    public static void confirmShare(ShareMapDialog shareMapDialog, SharedPreferences prefs, RadioButton rb_txt, RadioButton rb_file, RadioButton rb_gps, Location gpsLoc, Location loc, String name, String desc, MiSherlockFragmentActivity activity, RadioButton rb_app, Spinner spinner, ShareFormat[] fmts, double[] bounds, int zoom, MapOverlayItem item, AlertDialog dialog, View view) {
        shareMapDialog.shareMap(prefs, rb_txt, rb_file, rb_gps, gpsLoc, loc, name, desc, activity, rb_app, spinner, fmts, bounds, zoom, item, dialog, view);
    }

    public final void onHeadingChanged(float azimuth, float pitch, float roll) {
        // Only the azimuth is kept; pitch and roll are ignored.
        this.heading = azimuth;
    }

    public final void removeListener(DialogInterface dialog) {
        OrientationSensor.getInstance().removeListener(this.listener);
    }

    public static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    public static void startIntents(AlertDialog dialog, MiSherlockFragmentActivity activity, View v) {
        dialog.dismiss();
        // Closes this dialog, then opens the intents manager screen for a result with request code
        // 96.
        activity.startActivityForResult(new Intent(activity, ActivityIntentsManager.class), 96);
    }

    public void showShareDialog(final MiSherlockFragmentActivity activity, final MapOverlayItem item, final String name, final String desc, final Location loc, final Location gpsLoc, final double[] bounds, final int zoom) {
        View v = View.inflate(activity, R.layout.dialog_share_map, null);
        if (Aplicacion.instance.config.hideAddons || BuildFlags.noAddons) {
            // 8 is View.GONE, so the addon row takes no space.
            v.findViewById(R.id.ll_addon).setVisibility(8);
        }
        // With no GPS fix, the main row is hidden and the GPS button disabled, so shareMap falls
        // back to loc.
        if (gpsLoc == null) {
            v.findViewById(R.id.ll_main).setVisibility(8);
        }
        final RadioButton rb_gps = (RadioButton) v.findViewById(R.id.rb_gps);
        rb_gps.setEnabled(gpsLoc != null);
        final RadioButton rb_txt = (RadioButton) v.findViewById(R.id.rb_txt);
        final RadioButton rb_app = (RadioButton) v.findViewById(R.id.rb_intent);
        final RadioButton rb_file = (RadioButton) v.findViewById(R.id.rb_file);
        // The file option is hidden when there is no item to export.
        rb_file.setVisibility(item == null ? 8 : 0);
        final Spinner spinner = (Spinner) v.findViewById(R.id.spinner5);
        rb_app.setOnCheckedChangeListener((compoundButton, z) -> setSharePos(spinner, compoundButton, z));
        final ShareFormat[] fmts = FormatRegistry.getFormats().toArray(new ShareFormat[0]);
        ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.myspinnertextview, fmts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        SharedPreferences prefs = PreferenceStore.getPreferences();
        int iPref = prefs.getInt("sp_cg_tx22", 0);
        int iPos = prefs.getInt("int_pos", 0);
        // A saved index beyond the current format list is ignored, which leaves the spinner's
        // default selection.
        if (iPos < fmts.length) {
            spinner.setSelection(iPos);
        }
        rb_txt.setChecked(iPref == 0);
        rb_file.setChecked(iPref == 1);
        rb_app.setChecked(iPref == 2);
        // If file was last used but there is no item, text is checked instead, and shareMap tests
        // text first anyway.
        if (item == null && iPref == 1) {
            rb_txt.setChecked(true);
        }
        final ImageButton moreButton = (ImageButton) v.findViewById(R.id.bt_mas);
        // Kept in a field so that removeListener can pass the same instance back to the sensor.
        this.listener = (f, f2, f3) -> onHeadingChanged(f, f2, f3);
        OrientationSensor.getInstance().addListener(this.listener);
        View alertDialog = View.inflate(activity, R.layout.dialog_container4, null);
        alertDialog.setBackgroundResource(Aplicacion.instance.config.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
        ((ViewGroup) alertDialog.findViewById(R.id.container)).addView(v);
        Button cancel = (Button) alertDialog.findViewById(R.id.cancel_button);
        cancel.setVisibility(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Aplicacion.instance.config.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark);
        builder.setView(alertDialog);
        builder.setOnDismissListener(dialogInterface -> removeListener(dialogInterface));
        final AlertDialog alert = builder.create();
        // Touching outside does not close the dialog, so it ends through the cancel, confirm or
        // more buttons, each of which dismisses it.
        alert.setCanceledOnTouchOutside(false);
        cancel.setOnClickListener(view -> dismissDialog(alert, view));
        alertDialog.findViewById(R.id.confirm_button).setOnClickListener(view -> confirmShare(this, prefs, rb_txt, rb_file, rb_gps, gpsLoc, loc, name, desc, activity, rb_app, spinner, fmts, bounds, zoom, item, alert, view));
        moreButton.setOnClickListener(view -> startIntents(alert, activity, view));
        alert.show();
    }

    public final void launchIntent(Intent intent, Context context) {
        // A null intent is skipped. If starting the activity throws, for example because no app
        // handles the intent, an error message is shown instead of the exception propagating.
        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_no_found, 0, 3);
            }
        }
    }
}
