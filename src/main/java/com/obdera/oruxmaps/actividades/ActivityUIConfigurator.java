/*
 * attachBaseContext wraps the context with LocaleWrapper before the base class uses it. onCreate
 * adds three slides in order: the theme slide, then two UiSlide pages chosen by their "page"
 * argument. Both done and skip end in close, which calls PreferenceStore.refresh before returning
 * RESULT_OK.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;
import com.obdera.oruxmapsbeta.R;

import unnamed.LocaleWrapper;
import unnamed.PreferenceStore;
import unnamed.SlideViews;
import unnamed.ThemeSlide;

/**
 * The user interface wizard (settings "ui_wizard"), like the first-run ActivityConfigurator: pages
 * of the main settings of the user interface screen (preferences_ui), each written as it is
 * chosen. Done or skip reloads the settings and closes (RESULT_OK).
 */
public class ActivityUIConfigurator extends AppIntro2 {

    @Override
    public void attachBaseContext(Context base) {
        // The wrapped context becomes the activity's base, so its resources and strings come
        // through LocaleWrapper.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(ThemeSlide.newInstance());
        addSlide(UiSlide.newInstance(0));
        addSlide(UiSlide.newInstance(1));
        setSkipButtonEnabled(true);
        setIndicatorEnabled(true);
        setButtonsEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The base class handler runs first, then the wizard closes.
        super.onDonePressed(currentFragment);
        close();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skip goes through the same close, so skipping also returns RESULT_OK.
        super.onSkipPressed(currentFragment);
        close();
    }

    private void close() {
        PreferenceStore.refresh();
        setResult(RESULT_OK);
        finish();
    }

    /** Page 0: screen and buttons; page 1: dashboard and tracks. */
    public static class UiSlide extends Fragment {

        /**
         * The page number travels in the fragment arguments rather than in a field, so a fragment
         * the system rebuilds after recreation still knows its page.
         */
        public static UiSlide newInstance(int page) {
            UiSlide s = new UiSlide();
            Bundle b = new Bundle();
            b.putInt("page", page);
            s.setArguments(b);
            return s;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Any page other than 0 gets the dashboard and tracks page.
            if (requireArguments().getInt("page") == 0) {
                LinearLayout page = SlideViews.page(requireContext(), "Screen", "Text size");
                // Text size choices, with "1.0" as the default value, are stored under "txt_mult".
                SlideViews.radio(page, "txt_mult", "1.0", getResources().getStringArray(R.array.prefs_txt_mult_values),
                        getResources().getStringArray(R.array.prefs_txt_mult_entries));
                SlideViews.check(page, "app_immers", false, "Immersive mode");
                SlideViews.check(page, "app_alw_lock", false, "Keep screen on");
                SlideViews.check(page, "ui_fab", true, "Floating button");
                // Each page is returned wrapped by SlideViews.scroll.
                return SlideViews.scroll(page);
            }
            LinearLayout page = SlideViews.page(requireContext(), "Dashboard and tracks", null);
            SlideViews.check(page, "dashboard_hide", false, "Hide dashboard");
            SlideViews.check(page, "dashboard_upper", false, "Upper dashboard");
            SlideViews.check(page, "app_wpt_name", false, "Show waypoint names");
            // The track width choices are headed by a plain label added straight to the page,
            // followed by the radio group whose default is "4".
            TextView width = new TextView(requireContext());
            width.setText("Track width");
            page.addView(width);
            SlideViews.radio(page, "grueso_path", "4", getResources().getStringArray(R.array.prefs_grueso_path_values),
                    getResources().getStringArray(R.array.prefs_grueso_path_entries));
            return SlideViews.scroll(page);
        }
    }
}
