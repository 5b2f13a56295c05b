/*
 * Hosts the settings screens: a root list with search and an app-mode switch, and one fragment per
 * settings category that opens by intent action, search result or preference click. Every screen
 * change goes through the back stack and pushes a title onto stackTitles, which setName joins into
 * the breadcrumb shown at the top. Back presses pop that title list and defer to the visible
 * fragment first. A static change flag, set by the fragments' listeners, decides on exit whether
 * the whole app is relaunched or a plain result is returned.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.bytehamster.lib.preferencesearch.SearchConfiguration;
import com.bytehamster.lib.preferencesearch.SearchPreference;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityConfigurator;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.misviews.preferences.MyListPreferenceX;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppRestarter;
import unnamed.BrouterSegments;
import unnamed.BuildFlags;
import unnamed.LocaleWrapper;
import unnamed.SearchResult;
import unnamed.SearchResultListener;
import unnamed.StravaAuth;
import unnamed.ViewUnbinder;

public class ActivityPreferencesXML2 extends MiSherlockFragmentActivity  implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, SearchResultListener {

    /**
     * Bundle key the platform Activity uses for managed dialog state; onRestoreInstanceState
     * strips it.
     */
    private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";

    /**
     * Intent actions that open the activity straight on one category screen, and internal keys
     * that loadFragment switches on.
     */
    public static final String TO_APP = "com.oruxmaps.prefs.PREFS_10";
    public static final String TO_UI = "com.oruxmaps.prefs.PREFS_11";
    public static final String TO_UNITS = "com.oruxmaps.prefs.PREFS_12";
    public static final String TO_MULTI = "com.oruxmaps.prefs.PREFS_13";
    public static final String TO_SOS = "com.oruxmaps.prefs.PREFS_14";
    public static final String TO_TTS = "com.oruxmaps.prefs.PREFS_15";
    public static final String TO_SD = "com.oruxmaps.prefs.PREFS_16";

    public static final String TO_MAPAS = "com.oruxmaps.prefs.PREFS_5";
    public static final String TO_TRACKS = "com.oruxmaps.prefs.PREFS_6";
    public static final String TO_WPTS = "com.oruxmaps.prefs.PREFS_7";
    public static final String TO_SENSORS = "com.oruxmaps.prefs.PREFS_8";
    public static final String TO_INTEGRATION = "com.oruxmaps.prefs.PREFS_9";

    /**
     * Static, so it is shared by every instance and can be set from fragments through
     * setHasChanges without an activity reference; onCreate resets it to false.
     */
    private static boolean hayCambios;
    private final Handler handler = new Handler();
    /**
     * Breadcrumb titles, one per entry on screen; pushed on each forward navigation and popped on
     * back, with index 0 the root settings title once a screen is loaded.
     */
    private final List<String > stackTitles = new ArrayList<>();
    private TextView title;
    private PrefsFragment prefsFragment;
    /**
     * True when the activity was launched with an action, i.e. opened directly on a category
     * screen rather than the root list.
     */
    private boolean iniciadaPantallaInterna;

    public static void setHasChanges(boolean value){
        hayCambios = value;
    }

    /**
     * Runs on the back path before super.onBackPressed. With pending changes, and either a direct
     * launch or the root list visible, it reloads the account, relaunches the launcher activity in
     * a fresh task and schedules a process restart on the app executor. Otherwise it only reports
     * RESULT_OK or RESULT_CANCELED; it finishes explicitly only after a direct launch, leaving the
     * root case to super.onBackPressed.
     */
    private void exit(){
        if(hayCambios && (iniciadaPantallaInterna || getVisibleFragment() instanceof PrefsFragment)){
            Aplicacion.instance.loadAccount(true);
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (mStartActivity != null) {
                // CLEAR_TASK with NEW_TASK drops the existing task so the relaunched app starts
                // from a clean stack.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mStartActivity);
            }
            Aplicacion.instance.mainExecutor.submit(() -> {
                AppRestarter.restart();
            });
        }else{
            setResult(hayCambios ? RESULT_OK : RESULT_CANCELED);
            if(iniciadaPantallaInterna) finish();
        }
    }

    /**
     * Returns the first visible fragment in the manager's list, or null when none is visible.
     */
    private Fragment getVisibleFragment(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment f : fragments)
            if (f != null && f.isVisible())
                return f;
        return null;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Optional root preference key sent by an external caller; forwarded as the fragment's
        // preference root.
        String fromPlugin = intent.getStringExtra("prefScreen");
        // Saved state is not passed to the base class, and the theme follows the reversed config
        // flag.
        super.onCreate(null, aplicacion.config.reversed
                ? R.style.AppThemeActionBarLightNoBackgroud
                : R.style.AppThemeActionBarNoBackground);
        // Stops here when the app has not finished starting, before any layout is set.
        if(finishIfAppNotStarted()) return;
        // In lazy mode every screen but sensors is replaced by the configurator, and this activity
        // finishes without showing settings.
        if(aplicacion.config.lazy
                && !TO_SENSORS.equals(action)){ //allow configure sensors for lazy cases.
            Intent i = new Intent(this, ActivityConfigurator.class);
            i.putExtra("reset_end", true);
            startActivity(i);
            finish();
            return;
        }
        setContentView(R.layout.activity_preferences);
        title = findViewById(R.id.title);
        setActionBar(getString(R.string.app_name));
        // A null action shows the root list; any other value is treated as one of the TO_
        // constants.
        loadFragment(action, null, fromPlugin);
        // Set after loadFragment, and the change flag is cleared last, so a fresh session starts
        // with no pending restart.
        iniciadaPantallaInterna = action != null;
        hayCambios = false;
    }

    /**
     * key picks the category screen, key2 names a preference to highlight, and fromPlugin names a
     * nested screen to open. Category screens are added to the back stack and seed the title list
     * with the root title if it is empty. A null key shows the root list without a back stack
     * entry and resets the titles to the root title alone.
     */
    private void loadFragment(String key, String key2, String fromPlugin){
        if(key != null){
            Fragment fragment = null;
            String title1 = "";
            switch (key){
                case TO_APP:
                    fragment = new FragmentPreferencesApp();
                    title1 = getString(R.string.pref_app_tv_info);
                    break;
                case TO_UI:
                    fragment = new FragmentPreferencesUI();
                    title1 = getString(R.string.pref_dash_selec);
                    break;
                case TO_UNITS:
                    fragment = new FragmentPreferencesUnits();
                    title1 = getString(R.string.pref_units_selec);
                    break;
                case TO_MULTI:
                    fragment = new FragmentPreferencesMultitracking();
                    title1 = getString(R.string.multitrack_settings);
                    break;
                case TO_SOS:
                    fragment = new FragmentPreferencesSos();
                    title1 = getString(R.string.sos_settings);
                    break;
                case TO_TTS:
                    fragment = new FragmentPreferencesTTS();
                    title1 = getString(R.string.pref_tts);
                    break;
                case TO_SD:
                    fragment = new FragmentPreferencesStorage();
                    title1 = getString(R.string.pref_storage);
                    break;
                case TO_MAPAS:
                    fragment = new FragmentPreferencesMaps();
                    title1 = getString(R.string.pref_mapas);
                    break;
                case TO_TRACKS:
                    fragment = new FragmentPreferencesTracks();
                    title1 = getString(R.string.pref_tracks);
                    break;
                case TO_WPTS:
                    fragment = new FragmentPreferencesWpts();
                    title1 = getString(R.string.waypoints);
                    break;
                case TO_SENSORS:
                    fragment = new FragmentPreferencesSensors();
                    title1 = getString(R.string.qa_sensores);
                    break;
                case TO_INTEGRATION:
                    fragment = new FragmentPreferencesIntegration();
                    title1 = getString(R.string.pref_integration);
                    break;
            }
            Bundle args = new Bundle();
            // Read back by FragmentPreferencesAbstract: "_key" triggers a scroll-and-highlight,
            // the root argument a nested screen.
            args.putString("_key", key2);
            args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, fromPlugin);
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content2, fragment);
            transaction.addToBackStack(null);
            if(stackTitles.isEmpty())
                stackTitles.add(getString(R.string.settings));
            stackTitles.add(title1);
            transaction.commit();
            setName();
        }else {
            prefsFragment = new PrefsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content2, prefsFragment).commit();
            stackTitles.clear();
            stackTitles.add(getString(R.string.settings));
            setName();
        }
    }

    /**
     * Joins the titles with " > " and trims the trailing separator. For ["Settings", "Maps"] it
     * builds "Settings > Maps > ", then deletes the last 3 characters to give "Settings > Maps".
     * An empty list skips the delete and clears the title.
     */
    private void setName(){
        StringBuilder str = new StringBuilder();
        for(String s : stackTitles){
            str.append(s).append(" > ");
        }
        if(str.length() > 0)
            str.delete(str.length() - 3, str.length());
        title.setText(str.toString());
    }

    /**
     * Called from the fragments' shared-preference listener so that any stored change leads exit
     * to restart the app.
     */
    public void requestRestartAppUIWhenFinish (){
        hayCambios = true;
    }

    @Override
    public void attachBaseContext( Context context ) {
        // All resources of this activity are resolved through the locale-wrapped context.
        super.attachBaseContext( LocaleWrapper.wrap(context) );
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shared main-thread handler the fragments use to post deferred highlights and navigation.
     */
    public Handler getHandler(){
        return handler;
    }

    /**
     * The visible fragment gets the first say. An interceptor returning true consumes the press
     * with no title change. A category fragment that steps back to its parent nested screen keeps
     * the activity and back stack as they are, and only the title is popped. Otherwise exit runs
     * and the normal back pops the fragment or closes the activity. In every non-intercepted case
     * one title is removed.
     */
    @Override
    public void onBackPressed(){
        Fragment f = getVisibleFragment();
        if(f instanceof BackPressInterceptor){
            if(((BackPressInterceptor) f).onBackPressedShouldIntercept())
                return;
        }
        if(!(f instanceof FragmentPreferencesAbstract)
                || ((FragmentPreferencesAbstract) f).onBackPressedShouldClose()){
            exit();
            super.onBackPressed();
        }
        if(!stackTitles.isEmpty())
            stackTitles.remove(stackTitles.size() - 1);
        setName();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 9012 are handed to BrouterSegments with this activity as
        // context.
        if (requestCode == 9012) {
            BrouterSegments.onFolderPicked(this, data);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.getBundle(SAVED_DIALOGS_TAG) != null) {
            // Remove the saved dialogs from the state, if present
            savedInstanceState.remove(SAVED_DIALOGS_TAG);
        }

        // Dialog state is removed before the base restore runs, so no managed dialogs are
        // recreated after a configuration change.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles preferences that name a fragment class: the fragment is built through the manager's
     * factory with the preference's extras as arguments and the caller as target. It is pushed on
     * the back stack and the preference title joins the breadcrumb. Returning true tells the
     * library the navigation was handled.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.content2, fragment);
        tr.addToBackStack(null).commit();
        stackTitles.add(pref.getTitle().toString());
        setName();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, on the root content view.
        ViewUnbinder.unbind(findViewById(android.R.id.content));
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Only URIs containing the callback marker are handled; other new intents are ignored
        // here.
        Uri uri = intent.getData();
        if(uri != null && uri.toString().contains("strava.callback.example")){
            String c = uri.getQueryParameter("code");
            if(c != null){
                // The code is exchanged for a token; the success toast is shown from the
                // completion callback.
                StravaAuth.requestTokenWithCode(this, c, () -> {
                    safeToast(R.string.ok_auth_strava2, 1);
                }, false);
                // A visible integration screen is refreshed so it reflects the authorization
                // state.
                Fragment f = getVisibleFragment();
                if(f instanceof FragmentPreferencesIntegration){
                    ((FragmentPreferencesIntegration)f).refreshStrava();
                }
            }else{
                safeToast(R.string.error_auth_strava, 3);
            }
        }
    }

    /**
     * Root settings list. Nested screens replace its content in place without pushing a title, and
     * the rootKey argument is ignored, so it always loads the whole root XML.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat
            implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback
    {

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            caller.setPreferenceScreen(pref);
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The killed flag selects the lite variant of each XML resource, both here and in the
            // search index.
            final int res = Aplicacion.instance.config.killed
                    ? R.xml.preferences2_lite
                    : R.xml.preferences2;
            setPreferencesFromResource(res, null);
            // Search is configured only when the root XML contains the search preference. Each
            // category XML is indexed with the breadcrumb shown in results; onSearchResultClicked
            // maps the same XML ids back to screens.
            SearchPreference searchPreference = findPreference("searchPreference");
            if(searchPreference != null){
                SearchConfiguration config =  searchPreference.getSearchConfiguration();
                config.setActivity((AppCompatActivity) getActivity());
                config.setFragmentContainerViewId(R.id.content2);
                config.setBreadcrumbsEnabled(true);
                config.setFuzzySearchEnabled(true);
                config.setHistoryEnabled(true);
                config.setSearchBarEnabled(true);

                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_storage_lite
                                : R.xml.preferences_storage)
                        .addBreadcrumb(R.string.pref_storage);
                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_app_lite
                                : R.xml.preferences_app)
                        .addBreadcrumb(R.string.pref_app_tv_info);
                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_ui_lite
                                : R.xml.preferences_ui)
                        .addBreadcrumb(R.string.pref_dash_selec);
                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_maps_lite
                                : R.xml.preferences_maps)
                        .addBreadcrumb(R.string.pref_mapas);
                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_sensors_lite
                                : R.xml.preferences_sensors)
                        .addBreadcrumb(R.string.qa_sensores);
                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_tracks_lite
                                : R.xml.preferences_tracks)
                        .addBreadcrumb(R.string.pref_tracks);
                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_tts_lite
                                : R.xml.preferences_tts)
                        .addBreadcrumb(R.string.pref_tts);
                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_units_lite
                                : R.xml.preferences_units)
                        .addBreadcrumb(R.string.pref_units_selec);
                config.index(Aplicacion.instance.config.killed
                                ? R.xml.preferences_wpts_lite
                                : R.xml.preferences_wpts)
                        .addBreadcrumb(R.string.waypoints);
                // SOS and multitracking are indexed only for the listed build flags; integration
                // is indexed for a wider set that also includes integrationBuild.
                if(BuildFlags.fullBuild || BuildFlags.proBuild || BuildFlags.plusBuild || BuildFlags.teamBuild){
                    config.index(R.xml.preferences_sos).addBreadcrumb(R.string.sos_settings);
                    config.index(R.xml.preferences_multitracking).addBreadcrumb(R.string.multitrack_settings);
                }
                if(BuildFlags.fullBuild || BuildFlags.integrationBuild ||  BuildFlags.proBuild || BuildFlags.plusBuild || BuildFlags.teamBuild){
                    config.index(Aplicacion.instance.config.killed
                                    ? R.xml.preferences_integration_lite
                                    : R.xml.preferences_integration)
                            .addBreadcrumb(R.string.pref_integration);
                }
            }
            MyListPreferenceX mode = findPreference("app_mode");
            if(mode != null){
                // Mode value is "1" when killed, else "2" when lazy, else "0"; killed wins if both
                // flags are set.
                mode.setValue(Aplicacion.instance.config.killed
                        ? "1" : Aplicacion.instance.config.lazy
                        ? "2" : "0");
                // Each choice sets both flags so at most one is true, persists them in the LOCALE
                // preferences and marks changes so leaving settings restarts the app. An
                // unrecognized value leaves the flags unchanged but still persists and marks them.
                mode.setOnPreferenceChangeListener((preference, newValue) -> {
                    String nv = newValue.toString();
                    switch (nv){
                        case "0":
                            Aplicacion.instance.config.killed = false;
                            Aplicacion.instance.config.lazy = false;
                            break;
                        case "1":
                            Aplicacion.instance.config.killed = true;
                            Aplicacion.instance.config.lazy = false;
                            break;
                        case "2":
                            Aplicacion.instance.config.killed = false;
                            Aplicacion.instance.config.lazy = true;
                            break;
                    }
                    Aplicacion.instance.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).edit()
                            .putBoolean("ui_dummies", Aplicacion.instance.config.lazy)
                            .putBoolean("ui_lite", Aplicacion.instance.config.killed)
                            .apply();
                    ActivityPreferencesXML2.setHasChanges(true);
                    return true;
                });
            }
        }

        @Override
        public Fragment getCallbackFragment() {
            return this;
        }
    }
    /**
     * A hit in the root XML is scrolled to and highlighted in the root fragment. Any other XML is
     * mapped, full or lite alike, to its TO_ screen, which then opens with the result key to
     * highlight and the result's screen root. Unmatched XML ids do nothing.
     */
    @Override
    public void onSearchResultClicked(SearchResult searchResult) {
        if(searchResult.getXmlResId() == (Aplicacion.instance.config.killed
                ? R.xml.preferences2_lite : R.xml.preferences2)){
            prefsFragment.scrollToPreference(searchResult.getKey());
            searchResult.highlightIn(prefsFragment);
        }else{
            int xml = searchResult.getXmlResId();
            if((xml == R.xml.preferences_app) || (xml == R.xml.preferences_app_lite)){
                loadFragment(TO_APP, searchResult.getKey(), searchResult.getScreenRoot());
            }else if((xml == R.xml.preferences_storage_lite) || (xml == R.xml.preferences_storage)){
                loadFragment(TO_SD, searchResult.getKey(), searchResult.getScreenRoot());
            }else if((xml == R.xml.preferences_maps) || (xml == R.xml.preferences_maps_lite)){
                loadFragment(TO_MAPAS, searchResult.getKey(), searchResult.getScreenRoot());
            }else if((xml == R.xml.preferences_integration) || (xml == R.xml.preferences_integration_lite)){
                loadFragment(TO_INTEGRATION, searchResult.getKey(), searchResult.getScreenRoot());
            } else if(xml == R.xml.preferences_multitracking){
                loadFragment(TO_MULTI, searchResult.getKey(), searchResult.getScreenRoot());
            }else if ((xml == R.xml.preferences_sensors) || (xml == R.xml.preferences_sensors_lite)){
                loadFragment(TO_SENSORS, searchResult.getKey(), searchResult.getScreenRoot());
            }else if(xml == R.xml.preferences_sos) {
                loadFragment(TO_SOS, searchResult.getKey(), searchResult.getScreenRoot());
            }else if ((xml == R.xml.preferences_tracks) || (xml == R.xml.preferences_tracks_lite)){
                loadFragment(TO_TRACKS, searchResult.getKey(), searchResult.getScreenRoot());
            }else if ((xml == R.xml.preferences_tts) || (xml == R.xml.preferences_tts_lite)){
                loadFragment(TO_TTS, searchResult.getKey(), searchResult.getScreenRoot());
            }else if ((xml == R.xml.preferences_ui) || (xml == R.xml.preferences_ui_lite)){
                loadFragment(TO_UI, searchResult.getKey(), searchResult.getScreenRoot());
            }else if ((xml == R.xml.preferences_units) || (xml == R.xml.preferences_units_lite)){
                loadFragment(TO_UNITS, searchResult.getKey(), searchResult.getScreenRoot());
            }else if ((xml == R.xml.preferences_wpts) || (xml == R.xml.preferences_wpts_lite)){
                loadFragment(TO_WPTS, searchResult.getKey(), searchResult.getScreenRoot());
            }
        }
    }

    /**
     * Used by category fragments when they enter a nested screen, keeping the breadcrumb in step
     * with onBackPressed pops.
     */
    public void setPreferenceName(String name) {
        stackTitles.add(name);
        setName();
    }

    /**
     * Lets a visible fragment consume a back press before any navigation; returning true stops all
     * further handling.
     */
    public interface BackPressInterceptor {
        boolean onBackPressedShouldIntercept();
    }
}
