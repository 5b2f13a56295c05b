/*
 * Builds the voice and sound settings screen and handles the dialogs and system pickers its
 * entries open. onCreatePreferences loads a lite or full XML, then wires a command help dialog,
 * Karvonen zone entry, a sorted message list activity, two DoubleEditTextPreferenceX transforms
 * and Do Not Disturb access. A click on any key starting with app_ringtone goes through
 * onPreferenceTreeClick to the system ringtone picker. The clicked key is kept in a field, so
 * onActivityResult can store the picked URI under that key. Karvonen zones are checked by
 * introZones and saved as one semicolon-joined string.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityTTSSorted;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmapsbeta.R;

import org.apache.commons.lang3.StringUtils;

import unnamed.AlertDialogBuilder;
import unnamed.CustomDialog;
import unnamed.PreferenceStore;
import unnamed.AppConfig;
import unnamed.WidgetStyle;

public class FragmentPreferencesTTS extends FragmentPreferencesAbstract {
    private static final String KEY_RINGTONE_PREFERENCE = "app_ringtone";
    /**
     * Key of the last clicked preference, overwritten on every tree click; onActivityResult writes
     * the ringtone under it, so it must still hold the ringtone key when the picker returns.
     */
    private String key;
    /**
     * Request codes tell results apart; onActivityResult handles only REQUEST_CODE_ALERT_RINGTONE
     * and passes 78 and 876 to the superclass.
     */
    private static final int ACTIVITY_DONOTDISTURB = 78;
    private static final int REQUEST_CODE_ALERT_RINGTONE = 44;
    /**
     * Built once, at class initialisation, from Aplicacion.instance strings. The pref_vo_comm
     * heading keeps its case, while everything after it is lowercased, with each command between
     * hyphens on its own line and optional name, description and type parts shown in brackets.
     */
    public static final String TEXTO = Aplicacion.instance.getString(R.string.pref_vo_comm) + ":\n\n-" +
            StringUtils.lowerCase(Aplicacion.instance.getString(R.string.comm_start_record) + "-\n-" +
                    Aplicacion.instance.getString(R.string.comm_stop_record) + "-\n-" +
                    Aplicacion.instance.getString(R.string.comm_new_segment) + "-\n-" +
                    Aplicacion.instance.getString(R.string.comm_stats) + "-\n-" +
                    Aplicacion.instance.getString(R.string.comm_back) + "-\n-" +
                    Aplicacion.instance.getString(R.string.comm_new_waypoint) + " [" + Aplicacion.instance.getString(R.string.comm_name) + " '...'] [" + Aplicacion.instance.getString(R.string.comm_desc) + " '...'] [" + Aplicacion.instance.getString(R.string.comm_type) + " '...']-\n-" +
                    Aplicacion.instance.getString(R.string.comm_delete) + "-\n-" +
                    Aplicacion.instance.getString(R.string.comm_edit) + " [" + Aplicacion.instance.getString(R.string.comm_name) + " '...'] [" + Aplicacion.instance.getString(R.string.comm_desc) + " '...'] [" + Aplicacion.instance.getString(R.string.comm_type) + " '...']-\n-" +
                    Aplicacion.instance.getString(R.string.qa_trk_backtrack) + "-");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // After the base setup, the lite resource is loaded when config.killed is true and the
        // full one otherwise; every findPreference below is null-checked, so a key absent from the
        // loaded XML is skipped.
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Load the preferences from an XML resource
        setPreferencesFromResource((Aplicacion.instance.config.killed) ? R.xml.preferences_tts_lite : R.xml.preferences_tts, rootKey);

        Preference pref = findPreference("vo_comm");
        if (pref != null) {
            pref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
                            builder.setMessage(TEXTO).
                                    setTitle(R.string.qa_orux_help).
                                    setPositiveButton(R.string.aceptar, null).
                                    create().
                                    show();
                            return true;
                        }
                    }
            );
        }

        pref = findPreference("kv_zones");
        if (pref != null) {
            pref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The karvonen_z layout supplies five text fields, one per zone bound,
                            // in order.
                            View layInput = View.inflate(getContext(), R.layout.karvonen_z, null);
                            EditText et1 = (EditText) layInput.findViewById(R.id.et1);
                            EditText et2 = (EditText) layInput.findViewById(R.id.et2);
                            EditText et3 = (EditText) layInput.findViewById(R.id.et3);
                            EditText et4 = (EditText) layInput.findViewById(R.id.et4);
                            EditText et5 = (EditText) layInput.findViewById(R.id.et5);
                            // Fields are prefilled only when zones exist, and indices 0 to 4 are
                            // read, so a non-null array must hold at least five values.
                            final float[] z = Aplicacion.instance.config.exitAnimation.karvonenZones;
                            if (z != null) {
                                et1.setText(String.valueOf(z[0]));
                                et2.setText(String.valueOf(z[1]));
                                et3.setText(String.valueOf(z[2]));
                                et4.setText(String.valueOf(z[3]));
                                et5.setText(String.valueOf(z[4]));
                            }
                            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                            builder.setView(layInput);
                            // OK passes the five raw texts to introZones, which validates them and
                            // stores them.
                            builder.setPositiveButton(R.string.ok, (dialog, which) -> introZones(et1.getText().toString(), et2.getText().toString(), et3.getText().toString(), et4.getText().toString(), et5.getText().toString()));
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.create().show();
                            return true;

                        }
                    }
            );
        }

        pref = findPreference("scr_msgs");
        if (pref != null) {
            pref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            startActivityForResult(new Intent(getActivity(), ActivityTTSSorted.class), 876);
                            return true;
                        }
                    }
            );
        }

        // The preference under this key must be a DoubleEditTextPreferenceX, or the cast throws.
        DoubleEditTextPreferenceX pref2 = (DoubleEditTextPreferenceX) findPreference("tts_dist");
        if (pref2 != null) {
            AppConfig c = Aplicacion.instance.config;
            // A delayMs of Double.MAX_VALUE is passed as 0; any other value goes through
            // unchanged, so 1.5 stays 1.5.
            double min = (c.delayMs == Double.MAX_VALUE) ? 0 : c.delayMs;
            double curs = c.stepScale;
            pref2.setTransformator(curs, min, 0, 0, c.contentDescription, false);
        }

        pref2 = (DoubleEditTextPreferenceX) findPreference("tts_alt1");
        if (pref2 != null) {
            AppConfig c = Aplicacion.instance.config;
            double min = (c.maxValue == Double.MAX_VALUE) ? 0 : c.maxValue;
            double curs = c.endScale;
            pref2.setTransformator(curs, min, 0, 0, c.zLabel, false);
        }

        // Access is checked once, when the screen is built. If access is granted, the entry is
        // disabled. If it is missing, or no NotificationManager is available, a click opens the
        // system access settings.
        pref = findPreference("allow_disturb");
        if (pref != null) {
            NotificationManager n = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (n == null || !n.isNotificationPolicyAccessGranted()) {
                pref.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                doNotDistubAccess();
                                return true;
                            }
                        }
                );
            } else {
                pref.setEnabled(false);
            }
        }
    }

    private void doNotDistubAccess() {
        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivityForResult(intent, ACTIVITY_DONOTDISTURB);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The key is recorded for every click, including clicks on other entries.
        this.key = preference.getKey();
        if (key != null && key.startsWith(KEY_RINGTONE_PREFERENCE)) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            // The stored value picks the preselected entry. An empty string, which is how Silent
            // is saved, becomes a null existing URI. Any other string is parsed as a URI. When
            // nothing is stored, the default notification sound is used.
            final String savedUri = getRingtonePreferenceValue(key);
            if (savedUri != null) {
                if (savedUri.isEmpty())
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                else intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(savedUri));
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            startActivityForResult(intent, REQUEST_CODE_ALERT_RINGTONE);
            return true;
        } else
            return super.onPreferenceTreeClick(preference);
    }

    /**
     * Returns null for a null key or when nothing is stored under it; reads the same store that
     * setRingtonPreferenceValue writes.
     */
    private String getRingtonePreferenceValue(String key) {
        if (key == null) return null;
        SharedPreferences sharedPreferences = PreferenceStore.getPreferences(Aplicacion.instance.config.placeHolder);
        return sharedPreferences.getString(key, null);
    }

    /**
     * A null key writes nothing; apply queues the write without waiting for it.
     */
    private void setRingtonPreferenceValue(String key, String uri) {
        if (key != null) {
            SharedPreferences sharedPreferences = PreferenceStore.getPreferences(Aplicacion.instance.config.placeHolder);
            sharedPreferences.edit().putString(key, uri).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A ringtone result without data falls through to the superclass. A null picked URI
        // (Silent) is saved as an empty string, which onPreferenceTreeClick maps back to a null
        // existing URI.
        if (requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtone != null) {
                setRingtonPreferenceValue(key, ringtone.toString());
            } else {
                setRingtonPreferenceValue(key, "");
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Zone bounds must be non-decreasing from 0 to 100. For example, 10;20;20;30;100 passes; 10;5
     * fails at the second value with err_lt_prev; -1 fails with err_lt_zero; and a last value of
     * 101 fails with err_gt_hun.
     */
    private void introZones(String are1, String are2, String are3, String are4, String are5) {
        try {
            float f = Float.parseFloat(are1);
            if (f < 0.0f)
                throw new RuntimeException(getString(R.string.err_lt_zero));
            float g = Float.parseFloat(are2);
            if (g < f)
                throw new RuntimeException(getString(R.string.err_lt_prev));
            // f moves forward to the bound just checked, so each next value is compared only with
            // the one before it.
            f = g;
            g = Float.parseFloat(are3);
            if (g < f)
                throw new RuntimeException(getString(R.string.err_lt_prev));
            f = g;
            g = Float.parseFloat(are4);
            if (g < f)
                throw new RuntimeException(getString(R.string.err_lt_prev));
            f = g;
            g = Float.parseFloat(are5);
            if (g < f)
                throw new RuntimeException(getString(R.string.err_lt_prev));
            f = g;
            // Only the last bound is checked against 100, because the order checks already make it
            // the largest.
            if (f > 100.0f)
                throw new RuntimeException(getString(R.string.err_gt_hun));

            SharedPreferences sharedPreferences = PreferenceStore.getPreferences(Aplicacion.instance.config.placeHolder);
            // The strings are stored as typed rather than as parsed floats, joined with semicolons
            // under kv_uz.
            sharedPreferences.edit().putString("kv_uz", are1 + ";" + are2 + ";" + are3 + ";" + are4 + ";" + are5).apply();

        } catch (NumberFormatException e) {
            // A field that cannot be parsed ends here: nothing is stored and err_empty is shown.
            Aplicacion.instance.showMessage(R.string.err_empty, 0, 3);
        } catch (Exception e) {
            // Any other failure stores nothing and shows its own message.
            Aplicacion.instance.showToastMessage(e.getMessage(), 0, 3);
        }
    }
}
