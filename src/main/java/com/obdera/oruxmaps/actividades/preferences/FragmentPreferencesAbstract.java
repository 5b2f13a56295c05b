/*
 * Base for the category settings screens. It selects which shared-preferences file they use and
 * registers a change listener that flags the host activity for restart. It acts on the launch
 * arguments by highlighting a named preference or opening a nested screen. It also keeps the
 * host's breadcrumb in step when nested screens are entered or left by back presses. Every cast
 * assumes the host is ActivityPreferencesXML2.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import unnamed.AppConstants;
import unnamed.HtmlUtil;

public abstract class FragmentPreferencesAbstract extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AppConstants,
        SharedPreferences.OnSharedPreferenceChangeListener {

    boolean hayCambios;

    /**
     * Pushes the title of the nested screen opened through the root argument; an unknown key
     * leaves the breadcrumb unchanged.
     */
    private void goScreen(String key){
        Preference preference = findPreference(key);
        if(preference == null) return;
        ((ActivityPreferencesXML2)getActivity()).setPreferenceName(preference.getTitle().toString());
    }

    /**
     * Pushes the parent's title only when the parent itself has a parent, i.e. the preference sits
     * below the top screen. It then scrolls to the preference and shows a tinted arrow icon for
     * 2500 ms before restoring the original icon and icon space.
     */
    private void doHighlight(String key, int color) {
        Preference preference = findPreference(key);
        if (preference == null) return;
        Preference parent = preference.getParent();
        if (parent != null) {
            Preference parent2 = parent.getParent();
            if (parent2 != null) {
                ((ActivityPreferencesXML2) getActivity()).setPreferenceName(parent.getTitle().toString());
            }
        }
        scrollToPreference(preference);
        final Drawable oldIcon = preference.getIcon();
        final boolean oldIconSpaceReserved = preference.isIconSpaceReserved();
        Drawable d = getResources().getDrawable(R.drawable.searchpreference_ic_arrow_right);
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        preference.setIcon(d);
        ((ActivityPreferencesXML2)getActivity()).getHandler().postDelayed(() -> {
            preference.setIcon(oldIcon);
            preference.setIconSpaceReserved(oldIconSpaceReserved);
        }, 2500);
    }

    /**
     * A category between the screen and its parent is skipped. Returning false tells the activity
     * the press was used here, so it neither exits nor pops the fragment.
     */
    public boolean onBackPressedShouldClose(){
        // Go back to the enclosing screen when a nested screen is shown
        Preference parent = getPreferenceScreen().getParent();
        if(parent instanceof PreferenceCategory)
            parent = parent.getParent();
        if(parent instanceof PreferenceScreen){
            setPreferenceScreen((PreferenceScreen) parent);
            return false;
        }
        return true;
    }

    public void setSummary(Preference pref, int res, String value){
        // Summary is the resource text followed by the formatted value, parsed as legacy HTML.
        pref.setSummary(Html.fromHtml(getString(res) + HtmlUtil.format(value, true), Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreatePreferences so a destroyed fragment no longer
        // receives changes.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState,
                                    String rootKey) {
        // Null, "default" or "om_default_preferences" all use the om_default_preferences file; any
        // other placeholder names the file itself. The name must be set before
        // getSharedPreferences so the listener attaches to the file the screens write.
        if(Aplicacion.instance.config.placeholder == null
                || Aplicacion.instance.config.placeholder.equals("default")
                || Aplicacion.instance.config.placeholder.equals("om_default_preferences")){
            getPreferenceManager().setSharedPreferencesName("om_default_preferences");
        } else {
            getPreferenceManager().setSharedPreferencesName(Aplicacion.instance.config.placeholder);
        }
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        Bundle b = getArguments();
        boolean done = false;
        // A highlight key takes precedence over rootKey. Both are posted so they run after
        // preference creation finishes, once findPreference can find the targets.
        if(b != null) {
            String key = b.getString("_key");
            if (key != null) {
                ((ActivityPreferencesXML2)getActivity())
                        .getHandler()
                        .post(() -> doHighlight(key, Color.RED));
                done = true;
            }
        }
        if(!done && rootKey != null){
            ((ActivityPreferencesXML2)getActivity())
                    .getHandler()
                    .post(() -> goScreen(rootKey));
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
                                           PreferenceScreen pref) {
        // Switches to the nested screen within this fragment, without a back stack entry, and
        // records its title for back handling.
        caller.setPreferenceScreen(pref);
        ((ActivityPreferencesXML2)getActivity()).setPreferenceName(pref.getTitle().toString());
        return true;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences,
                                           String key) {
        hayCambios = true;
        // The activity may be null when the fragment is detached; then only the local flag is set.
        ActivityPreferencesXML2 activity = (ActivityPreferencesXML2) getActivity();
        if(activity != null)
            activity.requestRestartAppUIWhenFinish();
    }
}
