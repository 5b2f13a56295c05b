/*
 * Builds the SOS settings screen from preferences_sos and wires its entries. auto_sos2 may be
 * disabled depending on BuildFlags. check_oruxsos asks TrackingServiceController about the
 * companion SOS app, reports the answer in a toast, then offers to open the app or its store page.
 * how_to_sos shows a help text with web links in a dialog, and each build of the screen ends with
 * a WarningDialog call.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import unnamed.AlertDialogBuilder;
import unnamed.AppLauncher;
import unnamed.BuildFlags;
import unnamed.CustomDialog;
import android.text.method.LinkMovementMethod;
import unnamed.TrackingServiceController;
import unnamed.WarningDialog;

public class FragmentPreferencesSos extends FragmentPreferencesAbstract {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        this.setPreferencesFromResource(R.xml.preferences_sos, rootKey);
        goSOSPreferences();
    }

    private void goSOSPreferences() {

        Preference pref = findPreference("auto_sos2");
        if (pref != null){
            // auto_sos2 stays enabled when primaryFlag is set, or when any of the secondary,
            // tertiary or quaternary flags is set; it is disabled only when all four are false.
            if(!BuildFlags.primaryFlag){
                if(!BuildFlags.secondaryFlag && !BuildFlags.tertiaryFlag && !BuildFlags.quaternaryFlag){
                    pref.setEnabled(false);
                }
            }
        }

        pref = findPreference("check_oruxsos");
        if (pref != null) {
            pref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The answer comes through a callback with two booleans: the first,
                            // install, chooses between opening the app and its store page; the
                            // second, installPro, matters only when the first is true.
                            TrackingServiceController.checkSosInstalled((p1, p2) -> {
                                    Activity a = getActivity();
                                    // The callback stops early when the fragment is not visible or
                                    // has no activity, because getString and the dialog builder
                                    // below need an attached fragment.
                                    if(!isVisible() || a == null) return;
                                    boolean install = p1;
                                    boolean installPro = p2;
                                    // There are three outcomes: not installed, installed with
                                    // installPro (installed_cap), or installed without it
                                    // (installed_not_cap); the dialog follows in each case.
                                    if(!install){
                                        Aplicacion.instance.showToastMessage(getString(R.string.not_installed), 0, 4);
                                    } else if (installPro){
                                        Aplicacion.instance.showToastMessage(getString(R.string.installed_cap), 0, 4);
                                    } else {
                                        Aplicacion.instance.showToastMessage(getString(R.string.installed_not_cap), 0, 4);
                                    }
                                    AlertDialogBuilder.Builder adb = new AlertDialogBuilder.Builder(getActivity());
                                    adb.setTitle(R.string.options);
                                    adb.setPositiveButton(R.string.yes, (dialog, which) -> {
                                        if (install) {
                                            AppLauncher.launchApp(getActivity(), "com.obdera.oruxsos");
                                        } else {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse("market://details?id=com.obdera.oruxsos"));
                                            try {
                                                startActivity(i);
                                            } catch (Exception ignore) {
                                            }
                                        }
                                    });
                                    adb.setNegativeButton(R.string.no, null);
                                    adb.setMessage(install ? R.string.open_oruxsos : R.string.more_info_oruxsos);
                                    AlertDialogBuilder dlg = adb.create();
                                    // The dialog is made non-cancelable, including by touches
                                    // outside it, so the user answers with a button.
                                    dlg.setCancelable(false);
                                    dlg.setCanceledOnTouchOutside(false);
                                    dlg.show();
                            });
                            // The click counts as handled at once; the toast and the dialog come
                            // later from the callback.
                            return true;
                        }
                    }
            );
        }

        pref = findPreference("how_to_sos");
        if (pref != null){
            pref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            TextView tv = new TextView(getActivity());
                            // Padding and text size scale with config.velocity: with a velocity of
                            // 2, the padding is 28 on each side and the text size is 12.
                            int p = (int)(14 * Aplicacion.instance.config.velocity);
                            tv.setPadding(p, p, p, p);
                            tv.setTextSize(6 * Aplicacion.instance.config.velocity);
                            SpannableString ss = new SpannableString(getString(R.string.info_sos2,getString(R.string.app_name)));
                            tv.setText(ss);
                            // A mask of -1 sets every bit, which turns on every auto-link type for
                            // the view.
                            tv.setAutoLinkMask(-1);
                            // If link setup fails, the failure is ignored and the help text still
                            // appears, only without clickable links.
                            try {
                                tv.setMovementMethod(LinkMovementMethod.getInstance());
                                Linkify.addLinks(ss, Linkify.WEB_URLS);
                            } catch (Exception ignore) {}
                            CustomDialog.Builder cd = new CustomDialog.Builder(getActivity());
                            cd.setPositiveButton(R.string.aceptar,null);
                            cd.setView(tv);
                            CustomDialog cad = cd.create();
                            cad.setCancelable(false);
                            cad.setCanceledOnTouchOutside(false);
                            cad.show();

                            return true;
                        }
                    }
            );
        }

        // Passes the SOS warning text with the key __wrn_sos2 and a null last argument, each time
        // this screen is built.
        WarningDialog.showOnce(getString(R.string.wrn_sos), "__wrn_sos2", getActivity(),null);
    }
}
