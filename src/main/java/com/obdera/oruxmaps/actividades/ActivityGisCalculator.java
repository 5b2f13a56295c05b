/*
 * Hosts five GIS calculator tabs in a ViewPager2 linked to a TabLayout; tabTitles gives the titles
 * and createFragment gives the fragment for each position. CoordinatesFragment is a helper base
 * for fragments. It copies coordinates to the clipboard and asks for confirmation before it
 * returns a waypoint or track overlay to the caller through setResult and finish, or opens a point
 * in an external map app. The selected tab is stored in preferences under "lt_cc_trf" and restored
 * at start, and the action bar title follows the current tab.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import unnamed.AppDialog;
import unnamed.BaseFragmentAdapter;
import unnamed.DestinationFragment;
import unnamed.DistanceFragment;
import unnamed.EpsgTransformFragment;
import unnamed.IntersectionFragment;
import unnamed.PreferenceStore;
import unnamed.RhumbLineFragment;
import unnamed.TabPageTransformer;
import unnamed.Track;

public class ActivityGisCalculator extends MiSherlockFragmentActivity {

    /**
     * The order must match createFragment; getItemCount uses this length, so a title with no
     * matching case makes createFragment throw IllegalStateException.
     */
    public static final int[] tabTitles = {
            R.string.epsg_trans,
            R.string.dist,
            R.string.destination,
            R.string.intersection,
            R.string.rhumb_lines
    };

    public static int[] getTabTitles() {
        return tabTitles;
    }

    public static class CoordinatesFragment extends Fragment {
        /**
         * The copy button and the EditText are both looked up under the same root view.
         */
        public void bindCopyButton(View view, int buttonIdCopy, final int textIdCoordinates) {
            view.findViewById(buttonIdCopy).setOnClickListener(v -> copyCoordinates(view, textIdCoordinates, v));
        }

        private void copyCoordinates(View view, int textIdCoordinates, View v) {
            // The text is trimmed, so input of only whitespace counts as empty and shows the
            // nothing-to-copy message.
            String coordinates = ((EditText) view.findViewById(textIdCoordinates)).getText().toString().trim();
            if (!coordinates.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("coordinates", coordinates);
                clipboard.setPrimaryClip(clip);
            } else {
                Aplicacion.instance.showMessage(R.string.nothing_copy, Toast.LENGTH_SHORT, 5);
            }
        }

        /**
         * Returns the point as "lat" and "lon" extras with RESULT_OK and closes the calculator.
         */
        private void saveAsWpt(final double lat, final double lon, DialogInterface d, int w) {
            Intent result = new Intent();
            result.putExtra("lat", lat);
            result.putExtra("lon", lon);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }

        /**
         * The track goes through Aplicacion.putExtra under "tk_as_overlay"; the result intent
         * carries only the "as_overlay" flag. A null track shows an error and the activity stays
         * open.
         */
        private void addOverlay(Track track) {
            if (track != null) {
                Intent result = new Intent();
                result.putExtra("as_overlay", true);
                Aplicacion.instance.putExtra("tk_as_overlay", track);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            } else {
                Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
            }
        }

        /**
         * Runs on the executor thread: provider.build runs off the UI thread, the progress dialog
         * is dismissed from this thread, and addOverlay is posted to the UI thread.
         */
        private void buildOverlayAsync(OverlayBuilder provider, MiSherlockFragmentActivity callingActivity) {
            Track track = provider.build();
            callingActivity.dismissProgressDialog();
            callingActivity.runOnUiThread(() -> addOverlay(track));
        }


        private void shareOverlay(OverlayBuilder provider, DialogInterface d, int w) {
            MiSherlockFragmentActivity callingActivity = (MiSherlockFragmentActivity) getActivity();
            callingActivity.displayProgressDialog(callingActivity.getString(R.string.proceso_largo), null, false);
            Aplicacion.instance.mainExecutor.execute(() -> buildOverlayAsync(provider, callingActivity));
        }

        private void openInMap(double lat, double lon, DialogInterface d, int w) {
            // Builds a geo URI that centres on the point and queries it with the label "(WPT)";
            // any exception from startActivity, such as no app handling geo, is swallowed.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(WPT)"));
            try {
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }

        public void askSaveAsWpt(double lat, double lon) {
            // Double.MAX_VALUE marks a coordinate that was not worked out; a toast is shown
            // instead of the dialog.
            if (lat == Double.MAX_VALUE || lon == Double.MAX_VALUE) {
                Aplicacion.instance.showToastMessage(getString(R.string.invalid_xy, ""), Toast.LENGTH_SHORT, 3);
            } else {
                new AppDialog.Builder(getActivity()).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok,
                        (dialog, whichButton) -> saveAsWpt(lat, lon, dialog, whichButton)).setTitle(R.string.qa_wpt_create).setMessage(R.string.save_as_wpt).create().show();
            }
        }

        public void askShareOverlay(OverlayBuilder provider) {
            new AppDialog.Builder(getActivity()).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok,
                    (dialog, whichButton) -> shareOverlay(provider, dialog, whichButton)).setTitle(R.string.qa_add_map).setMessage(R.string.share_overlay).create().show();
        }

        public void askOpenInMap(double lat, double lon) {
            if (lat == Double.MAX_VALUE || lon == Double.MAX_VALUE) {
                Aplicacion.instance.showToastMessage(getString(R.string.invalid_xy, ""), Toast.LENGTH_SHORT, 3);
            } else {
                new AppDialog.Builder(getActivity()).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok,
                        (dialog, whichButton) -> openInMap(lat, lon, dialog, whichButton)).setTitle(R.string.textos_botones29).setMessage(R.string.share_ext).create().show();
            }
        }
    }

    /**
     * Called on the executor thread after the user confirms the overlay dialog; returning null
     * leads to an error message.
     */
    public interface OverlayBuilder {
        Track build();
    }

    public class TabsAdapter extends BaseFragmentAdapter {
        public TabsAdapter() {
            super(ActivityGisCalculator.this);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new EpsgTransformFragment();
                case 1:
                    return new DistanceFragment();
                case 2:
                    return new DestinationFragment();
                case 3:
                    return new IntersectionFragment();
                case 4:
                    return new RhumbLineFragment();
                default:
                    throw new IllegalStateException("Unexpected value: " + position);
            }
        }

        @Override
        public int getItemCount() {
            return getTabTitles().length;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity flavor comes from the app configuration.
        super.onCreate(savedInstanceState, aplicacion.config.activityFlavor);
        if (finishIfAppNotStarted()) return;
        // The volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_tabs_content2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBar();
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_accent));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.gray_r));
        tabLayout.setTabIconTintResource(R.color.selector_dark_m);
        tabLayout.setTabTextColors(getResources().getColor(R.color.base_d_m), getResources().getColor(R.color.base_t_l));
        ViewPager2 viewPager = findViewById(R.id.viewpager);

        viewPager.setAdapter(new TabsAdapter());
        // Keeps one page on each side of the current tab alive.
        viewPager.setOffscreenPageLimit(1);

        // configureTab gives each tab its upper-case title; the mediator keeps tabs and pages in
        // step.
        new TabLayoutMediator(tabLayout, viewPager, true, true, this::configureTab).attach();
        viewPager.setPageTransformer(new TabPageTransformer(1));
        // A saved value outside 0 to 4 would make tabTitles[pos] throw
        // ArrayIndexOutOfBoundsException.
        int pos = PreferenceStore.getPreferences().getInt("lt_cc_trf", 0);
        setActionBar(getString(tabTitles[pos]).toUpperCase());
        // false jumps to the saved tab without animation.
        viewPager.setCurrentItem(pos, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setActionBar(getString(getTabTitles()[position]).toUpperCase());
                // Each tab change is saved with apply, which writes in the background, so the next
                // start opens on the same tab.
                PreferenceStore.getEditor().putInt("lt_cc_trf", position).apply();
            }
        });
    }

    private void configureTab(TabLayout.Tab tab, int id) {
        tab.setText(getString(tabTitles[id]).toUpperCase());
    }

}
