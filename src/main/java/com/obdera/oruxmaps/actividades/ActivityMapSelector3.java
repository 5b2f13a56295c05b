/*
 * Hosts a pager of map-list pages (online, offline, composite, WMS, WMTS) and the toolbar actions
 * that act on whichever page is showing. onCreate picks one, two or five pages from the
 * offlineOnly extra and config.killed, shows them as tabs in portrait or as a toolbar spinner in
 * landscape, and restores the last page from preferences. selectedIndex is the shared state: the
 * pager callback updates and stores it, and getVisibleFragment finds the current page by matching
 * each fragment's "tag" argument against it. Database rebuilds, permission resets and map save or
 * restore run on the application worker executor behind a progress dialog. Each returns to the UI
 * thread to dismiss the dialog and reload the lists, and several first check destroyed or
 * isFinishing.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsbeta.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import unnamed.AlertDialogBuilder;
import unnamed.AppConstants;
import unnamed.BuildFlags;
import unnamed.ChoiceDialog2;
import androidx.activity.result.ActivityResultLauncher;
import unnamed.DrawableUtils;
import unnamed.MapDatabase;
import unnamed.MapSourceDialogs;
import unnamed.MessageDialog;
import unnamed.OfflineMapsFragment;
import unnamed.PassthroughIntentContract;
import unnamed.PreferenceStore;
import unnamed.ShowcaseText;
import unnamed.ActivityUtils;
import unnamed.PagerFragmentAdapter;
import unnamed.OnlineMapsFragment;
import unnamed.WmsMapsFragment;
import unnamed.WmtsMapsFragment;
import unnamed.PurchaseLoader;
import unnamed.MapListFragment;
import unnamed.MultiMapsFragment;
import unnamed.PageAnimationTransformer;

/**
 * The base class supplies aplicacion, destroyed and the progress-dialog helpers used throughout.
 */
public class ActivityMapSelector3 extends MiSherlockFragmentActivity{
    /**
     * Each launcher is registered while the activity is being constructed, before it starts, and
     * passes its ActivityResult to a single handler. This one and importDirLauncher carry
     * folder-chooser results.
     */
    public final ActivityResultLauncher generateDirLauncher = registerForActivityResult(new PassthroughIntentContract(),  it -> onGenerateResult((ActivityResult) it));
    public final ActivityResultLauncher importDirLauncher = registerForActivityResult(new PassthroughIntentContract(),  it -> onImportResult((ActivityResult) it));
    /**
     * The map-options dialog returns through this launcher, and any result just reloads every
     * list.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new PassthroughIntentContract(),  it -> onRefreshResult((ActivityResult) it));
    /**
     * Returns from the purchase screen; onDownloadRequested ignores the result code.
     */
    public final ActivityResultLauncher downloadLauncher = registerForActivityResult(new PassthroughIntentContract(),  it -> onDownloadRequested((ActivityResult) it));
    public Menu menu;
    public ViewPager2 pager;
    public TabLayout tabLayout;
    public Spinner spinner;
    /**
     * Position of the current pager page and the key getVisibleFragment looks up; it is persisted
     * under "__l_m_sel".
     */
    public int selectedIndex;
    /**
     * Read from the "onlyOffline" extra; when set, the pager has a single page that shows offline
     * maps.
     */
    public boolean offlineOnly; // solo offline maps

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the base-class overload that also applies the configured theme.
        super.onCreate(savedInstanceState, aplicacion.config.theme);
        // On an early return nothing below runs, so pager, tabLayout and spinner stay null.
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.activity_map_selector2);
        Intent intent = getIntent();
        offlineOnly = intent.getBooleanExtra("onlyOffline", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_map_r);
        setSupportActionBar(toolbar);
        setActionBar();
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_accent));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.gray_r));
        tabLayout.setTabTextColors(getResources().getColor(R.color.base_d_m), getResources().getColor(R.color.base_t_l));
        tabLayout.setTabIconTintResource(R.color.selector_dark_m);
        /* viewpager2 */
        pager = findViewById(R.id.viewpager);
        MapPagerAdapter adapter = new MapPagerAdapter();
        pager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive, so getFragments may return more
        // than the visible fragment; that is why the lookup matches on the tag.
        pager.setOffscreenPageLimit(1);
        // titles and icons must have the same length as MapPagerAdapter.itemCount (1, 2 or 5 in
        // matching order), because configureTab and the spinner adapter index both by pager
        // position.
        final String[] titles;
        if (offlineOnly) {
            titles = new String[]{getString(R.string.offline)};
        } else if (!aplicacion.config.killed) {
            titles = new String[]{getString(R.string.online), getString(R.string.offline), getString(R.string.composite), getString(R.string.wms), getString(R.string.wmts)};
        } else {
            titles = new String[]{getString(R.string.online), getString(R.string.offline)};
        }
        final int icons[];
        if (offlineOnly) {
            icons = new int[] {R.drawable.botones_mapas};
        } else if (!aplicacion.config.killed) {
            icons = new int[]{R.drawable.maps_online, R.drawable.botones_mapas, R.drawable.botones_capa_total, R.drawable.maps_online, R.drawable.maps_online};
        } else {
            icons = new int[]{R.drawable.maps_online, R.drawable.botones_mapas};
        }
        // verificar índice no excede el número de pestañas mostradas
        selectedIndex = PreferenceStore.getPreferences().getInt("__l_m_sel", 0);
        // A stored index can come from a run with more pages, e.g. 4 saved with five pages, then
        // config.killed leaves two, so it falls back to page 0.
        if (selectedIndex >= titles.length) {
            selectedIndex = 0;
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Portrait or square screens get tabs; a landscape screen is treated as too short and gets
        // a spinner in the toolbar instead.
        if (width <= height) {
            // tabs
            new TabLayoutMediator(tabLayout, pager, true, true, (tab, position) -> configureTab(titles, icons,tab,position)).attach();
        } else {
            // navlist por falta de espacio
            tabLayout.setVisibility(View.GONE);
            // The spinner field stays null in portrait; the page callback relies on that null
            // check.
            spinner = new Spinner(this);
            spinner.setBackground(null);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A new row is inflated on every call rather than reusing convertView, and the
                    // icon is tinted with the toolbar foreground colour so it shows on the
                    // toolbar.
                    View itemLayout = View.inflate(ActivityMapSelector3.this, R.layout.spinner_dd, null);
                    ImageView ivMenu = itemLayout.findViewById(R.id.ivCountry);
                    TextView tvMenu = itemLayout.findViewById(R.id.tvCountry);
                    tvMenu.setText(titles[position]);
                    ivMenu.setImageDrawable(DrawableUtils.getTintedDrawable(icons[position],aplicacion.config.toolbarForegroundColor));
                    return itemLayout;
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    // Five density-independent pixels converted to pixels: at density 2 that gives
                    // 10 px of padding and 20 px between icon and text.
                    int tablePadding = (int) (Aplicacion.instance.config.density * 5);
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        textView.setGravity(Gravity.CENTER_VERTICAL);
                        textView.setCompoundDrawablePadding(2*tablePadding);
                        textView.setPadding(tablePadding, tablePadding, tablePadding, tablePadding);
                        // Drop-down rows use iconColor rather than the toolbar colour, because
                        // they are drawn on the popup background.
                        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableUtils.getTintedDrawable(icons[position],aplicacion.config.iconColor), null,null, null);
                    }
                    return view;
                }
            };
            spinner.setAdapter(spinnerArrayAdapter);
            // Index 0 places the spinner before the toolbar's existing children.
            toolbar.addView(spinner, 0);
            // Set before the listener is attached, so the restored index does not trigger a page
            // change here.
            spinner.setSelection(selectedIndex);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    // Spinner to pager; onPageSelected then sets the spinner to the same position,
                    // which keeps the two controls in step.
                    pager.setCurrentItem(position,false);
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(aplicacion.config.toolbarForegroundColor);
                    }
                }
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            ViewGroup.LayoutParams spinnerParams = spinner.getLayoutParams();
            // 260 dp in pixels, e.g. 780 px at density 3.
            float sp2_5 = aplicacion.config.density * 260f;
            spinnerParams.width = (int) sp2_5;
            spinner.setLayoutParams(spinnerParams);
        }
        pager.setPageTransformer(new PageAnimationTransformer(1));
        // Runs before the page callback is registered, so the restored page is not written back to
        // preferences; onCreateOptionsMenu sets the menu for it.
        pager.setCurrentItem(selectedIndex, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Must be updated before updateSaveRestoreItems, which finds the fragment through
                // selectedIndex.
                selectedIndex = position;
                // mms -> show/hide save-restore-menu buttons
                updateSaveRestoreItems();
                PreferenceStore.getEditor().putInt("__l_m_sel", position).apply();
                if(spinner != null) spinner.setSelection(position);
            }
        });
        ActivityUtils.init(this);
        Uri uri = intent.getData();
        // A launch that carries a data URI starts a map or theme download right away; onNewIntent
        // handles the same case for an activity already running.
        if (uri != null) {
            openMapUrl(uri.toString(), intent.getBooleanExtra("istheme", false));
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu=menu;
        getMenuInflater().inflate(R.menu.selection_map_on_l, menu);
        // The buy item shows only when billing is enabled and this is not the full build.
        menu.findItem(R.id.menu_comprar).setVisible(BuildFlags.billingEnabled && !BuildFlags.fullVersion);
        // The menu can be created after the first page, so the save and restore items are set here
        // as well as on each page change.
        updateSaveRestoreItems();
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri != null) {
            openMapUrl(uri.toString(), intent.getBooleanExtra("istheme",false));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        } else if (i == R.id.menu_remove_perm) {
            askRemovePermission();
        } else if (i == R.id.menu_refresh_map) {
            // Asks only the visible page to refresh; a null result (no page created yet) does
            // nothing.
            MapListFragment f = (MapListFragment) getVisibleFragment();
            if (f != null) f.refreshMaps();
            return true;
        } else if (i == R.id.menu_comprar) {
            Intent intent = new Intent(this, MiBaseGamePlayActivity.class);
            intent.putExtra("app_name", getString(R.string.app_name));
            intent.putExtra("free", BuildFlags.freeVersion);
            downloadLauncher.launch(intent);

            return true;
        } else if (i == R.id.menu_save || i == R.id.menu_restore) {
            Fragment f = getVisibleFragment();
            // Defaults to the WMTS label and folder, and the checks below replace them for the
            // composite or WMS page. For example, on the WMS page the prompt names R.string.wms
            // and "wms_data".
            int mapsTagInt = R.string.wmts;
            String folderName = "wmts_data"; /* wmts */
            if (f instanceof MultiMapsFragment) {
                mapsTagInt = R.string.multimaps;
                folderName = "mms_data";
            }
            if (f instanceof WmsMapsFragment) {
                mapsTagInt = R.string.wms;
                folderName = "wms_data";
            }
            String message;
            if (i==R.id.menu_save) {
                message = getString(R.string.save_maps2, getString(mapsTagInt), folderName);
                MessageDialog dialog = MessageDialog.newInstance(null, message, true, 3);
                // Confirming save leads to chooseMapFolder(8), and confirming restore leads to
                // chooseMapFolder(9).
                dialog.setOnConfirm(this::saveMaps);
                dialog.show(getSupportFragmentManager(), "sm", true);
            } else {
                message = getString(R.string.restore_maps2, getString(mapsTagInt), folderName);
                MessageDialog dialog = MessageDialog.newInstance(null, message, true, 3);
                dialog.setOnConfirm(this::restoreMaps);
                dialog.show(getSupportFragmentManager(), "rm", true);
            }
            return true;
        } else if (i == R.id.menu_anyadir) {
            // With config.killed set, only the downloadable-map choices are offered; otherwise the
            // map-source dialog runs, and its result returns through permissionLauncher to refresh
            // the lists.
            if (aplicacion.config.killed) {
                showAddMapsDialog();
            } else {
                MapSourceDialogs.showMapOptions(this,permissionLauncher);
            }
            return true;
        } else if (i == R.id.menu_help) {
            showHelpTour();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public final void askRemovePermission () {
        new AlertDialogBuilder.Builder(this).setStyle(3)
                .setTitle(R.string.qa_remove_perm)
                .setMessage(R.string.rem_pers_perm)
                .setPositiveButton(R.string.yes, this::onRemovePermConfirmed)
                .setNegativeButton(R.string.no, null).create().show();
    }
    /**
     * The dialog and button arguments are ignored; only confirming starts the reset.
     */
    public final void onRemovePermConfirmed (DialogInterface v , int btn) {
        startResetExternalMaps();
    }
    public final void updateSaveRestoreItems() {
        MapListFragment f = (MapListFragment) getVisibleFragment();
        if (f == null || menu == null) return;
        // Only the composite, WMS and WMTS pages show save and restore; online and offline hide
        // them.
        boolean visible =  f instanceof MultiMapsFragment || f instanceof WmsMapsFragment || f instanceof WmtsMapsFragment;
        menu.findItem(R.id.menu_save).setVisible(visible);
        menu.findItem(R.id.menu_restore).setVisible(visible);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a database left uninitialised is rebuilt the next time the
        // screen returns.
        if (!aplicacion.dataStore.isInitialized()) {
            startMapDbGeneration();
        }
    }
    private void showHelpTour() {
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
        sequence.setConfig(ShowcaseText.createConfig(this));
        String dismiss = getString(R.string.exit2);
        String next = getString(R.string.next);
        String title = getString(R.string.title_upper_wpt);
        // tiposmapas
        MapListFragment f = (MapListFragment) getVisibleFragment();
        // The first step explains the current page type: offline and composite pages have their
        // own text, and every other page uses the online text.
        if (f!=null) {
            int info = R.string.maps_info_on2;
            if (f instanceof OfflineMapsFragment) info = R.string.maps_info_off2;
            else if (f instanceof MultiMapsFragment) info = R.string.maps_info_multi;
            sequence.addSequenceItem(ShowcaseText.createItem(this,
                    findViewById(R.id.menu_refresh_map),getString(info)));
        }
        sequence.c(findViewById(R.id.menu_refresh_map),title, getString(R.string.h_refresh_maps),next, dismiss);
        // Steps for the add and buy items are included only when their views are currently in the
        // toolbar.
        if (findViewById(R.id.menu_anyadir) != null) {
            sequence.c(findViewById(R.id.menu_anyadir), title, getString(R.string.h_more_maps), next, dismiss);
        }
        if (findViewById(R.id.menu_comprar) != null) {
            sequence.c(findViewById(R.id.menu_comprar), title, getString(R.string.h_buy_maps), next, dismiss);
        }
        sequence.c(findViewById(R.id.action_more),title, getString(R.string.h_plus_maps),next, dismiss);
        sequence.start();
    }
    private void startMapDbGeneration() {
        // The dialog cannot be cancelled and stays up until onMapDbRebuilt dismisses it.
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        aplicacion.getWorkerExecutor().submit(this::generateMapDb);
    }
    /**
     * Runs on the worker thread and blocks while the data store initialises. It posts back only
     * while the activity is alive, so a dialog shown by a finished activity is never touched.
     */
    public final void generateMapDb() {
        aplicacion.dataStore.initialize();
        if (!destroyed && !isFinishing())  {
            runOnUiThread(this::onMapDbRebuilt);
        }
    }
    public final void onMapDbRebuilt() {
        dismissProgressDialog();
        // Only the visible page reloads, so the other pages keep their earlier lists until they
        // refresh themselves.
        MapListFragment f = (MapListFragment) getVisibleFragment();
        if (f != null) f.reloadList();
    }
    private void startResetExternalMaps() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Aplicacion.instance.getWorkerExecutor().submit(this::resetExternalMaps);
    }
    public final void resetExternalMaps() {
        // Runs on the worker thread and gives up read and write access to every persisted document
        // URI. The stored external-map set is then cleared so the index rebuild no longer finds
        // those maps.
        for (UriPermission uriPermission : getContentResolver().getPersistedUriPermissions()) {
            getContentResolver().releasePersistableUriPermission(uriPermission.getUri(), (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
        // clear the stored list of external maps
        PreferenceStore.getPreferences().edit().putStringSet("ext_maps_map", null).apply();
        // If the rebuild or reload throws, the error is shown, but onResetDone is still posted so
        // the progress dialog is always dismissed.
        try {
            Aplicacion.instance.dataStore.getMapsIndex().rebuild(true,true, null);
            Aplicacion.instance.dataStore.reloadMaps();
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_mapdbinit, 1, 3);
        }
        Aplicacion.instance.runOnMainThread(this::onResetDone);
    }
    public final void onResetDone () {
        dismissProgressDialog();
        refreshFragments();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            // Only this request code is handled: when a URI comes back, maps are imported from it
            // and every list reloads afterwards.
            case 9543:
                if (data != null && data.getData() != null) {
                    MapSourceDialogs.importFromUri(this, data.getData(), this::refreshFragments);
                }
             break;
            default:
        }
    }
    private void showAddMapsDialog () {
        new ChoiceDialog2().show(this, this::openMapsforgeItem, R.array.entries_list_mfd, getString(R.string.add_maps2));
    }
    private void refreshFragments() {
        // Reloads every list fragment the manager holds, not just the visible one, since imports
        // or resets can change any page.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof MapListFragment) {
                ((MapListFragment)f).reloadList();
            }
        }
    }
    public final void openMapsforgeItem(DialogInterface dialog, int which) {
        Intent intent;
        // Choice 0 opens the in-app downloader. Any other index reads entries_list_mfd_url at the
        // same index, so that array must line up with entries_list_mfd.
        if (which == 0) {
            intent = new Intent(this, ActivityMapsforgeDown.class);
        } else {
            String[] urls = getResources().getStringArray(R.array.entries_list_mfd_url);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urls[which]));
        }
        // Any exception from startActivity, such as no app able to open the link, is swallowed,
        // and the tap does nothing.
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }
    /**
     * Static helper used by the tab mediator, where tg and bt are the title and icon arrays
     * indexed by pager position.
     */
    public static void configureTab(String[] tg, int[] bt, TabLayout.Tab tab, int position) {
        tab.setText(tg[position]).setIcon(bt[position]);
    }
    public final void openMapUrl(String url, boolean isTheme) {
        Intent intent = new Intent();
        // The theme flag chooses both the download type code and the target folder: themes go to
        // themesDir and maps go to mapsDir.
        intent.putExtra("tipo", isTheme ? DownloadWorker.DownloadType.TEMA.code : DownloadWorker.DownloadType.MAPA.code);
        intent.putExtra("url", url);
        intent.putExtra("folder", isTheme ? this.aplicacion.config.themesDir : this.aplicacion.config.mapsDir);
        DownloadWorker.enqueueFromIntent(intent);
    }

    public final void askShareTrack (String folder) {
        // Runs from a worker callback, so it stops if the activity has gone before a dialog could
        // be shown.
        if (destroyed || isFinishing()) return;
        new AlertDialogBuilder.Builder(this).setTitle(R.string.share_track).setMessage(R.string.share_file).setPositiveButton(R.string.yes, (f1, f2) -> onShareConfirmed(folder, f1, f2)).setNegativeButton(R.string.no, null).create().show();
    }
    public final Fragment getVisibleFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()){
            // Returns the first fragment whose "tag" argument equals selectedIndex, or null if
            // that page has not been created yet.
            if (fragment!=null && fragment.getArguments()!=null && fragment.getArguments().getInt("tag",-1)==selectedIndex) {
                return  fragment;
            }
        }
        return null;
    }
    public final void handleFileChooserResult(ActivityResult result, boolean isGenerate) {
        // A cancelled chooser, missing data, or a null or empty result list does nothing;
        // otherwise only the first chosen folder is used.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
        Intent intentFile = result.getData();
        List<LocalFile> files = (List<LocalFile>) intentFile.getSerializableExtra("results");
        if (files==null  || files.isEmpty()) return;
        String folderPath = files.get(0).getAbsolutePath();
        if (isGenerate) {
            generateMapDbFromPath(folderPath);
        } else {
            importMapsFromPath(folderPath);
        }
    }
    public void chooseMapFolder(int search) {
        // Under scoped storage the chooser is skipped and the app's backup directory is used
        // directly.
        if (aplicacion.isScopedStorage()) {
            // assume default folder
            if (search == 8) {
                String importPath = aplicacion.getAppDirectory() + AppConstants.BACKUP_DIR;
                importMapsFromPath(importPath);
            } else {
                String generatePath = aplicacion.getAppDirectory() + AppConstants.BACKUP_DIR;
                generateMapDbFromPath(generatePath);
            }
        } else {
        Intent folderIntent=new Intent(this, MiFileChooserActivity.class);
        folderIntent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
        // The chooser starts at the app directory and only lets the user pick folders.
        folderIntent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getAppDirectory()));
        if (search == 8) {
            importDirLauncher.launch(folderIntent);
        } else {
            generateDirLauncher.launch(folderIntent);
        }
        }
    }

    public final void saveMaps(){
        chooseMapFolder(8);
    }

    private void restoreMaps(){
        chooseMapFolder(9);
    }

    public final void onShareConfirmed (String folder, DialogInterface v, int which) {
        shareFile(folder);
    }

    public final void shareFile (String folder) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        Uri fileUri = null;
        try {
            // Wraps the folder path in a content URI through the app's file provider; if that
            // fails, an error is shown and nothing is shared.
            fileUri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsbeta.provider", new File(folder));
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.error, 1, 3);
            return;
        }
        // The recipient is the stored "app_email" preference, or empty if none was saved.
        shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName).getString("app_email", "")});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_map_share, getString(R.string.app_name)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.restore_maps_help, getString(R.string.wms), getString(R.string.wmts), getString(R.string.multimaps)));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(shareIntent);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.error, 1, 3);
        }
    }

    public final void onGenerateResult (ActivityResult it) {
        handleFileChooserResult(it,true);
    }
    public final void onImportResult (ActivityResult it) {
        handleFileChooserResult(it,false);
    }
    public final void onRefreshResult (ActivityResult it) {
        refreshFragments();
    }

    public final void onDownloadRequested (ActivityResult it) {
        // Does nothing without billing. The result code is not checked, so even a cancelled
        // purchase screen reloads purchases.
        if (BuildFlags.billingEnabled) {
            displayProgressDialog(getString(R.string.generando_mapdb), null, false);
            PurchaseLoader purchases = new PurchaseLoader();
            purchases.load(this, () -> onPurchasesLoaded(purchases));
        }
    }
    public final void onPurchasesLoaded (PurchaseLoader purchases) {
        Aplicacion.instance.setPurchaseLoader(purchases);
        // Refreshes the data store so purchase-dependent maps are reflected before the lists
        // reload.
        Aplicacion.instance.dataStore.refresh(1);
        // The loader's callback thread is not fixed here, so the UI work is posted explicitly.
        runOnUiThread(this::onPurchaseRefreshDone);
    }
    public final void onPurchaseRefreshDone () {
        if (!destroyed && !isFinishing()) {
            dismissProgressDialog();
            refreshFragments();
            // go back to the first tab
            TabLayout.Tab firstTab = tabLayout.getTabAt(0);
            if (firstTab != null) {
                firstTab.select();
            } else {
                pager.setCurrentItem(0, false);
            }
        }
    }


    /**
     * The progress dialog is dismissed in onMapsGenerated, which runs only if the activity is
     * still alive.
     */
    public final void generateMapDbFromPath (String folderPath) {
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        Executor executor = aplicacion.getWorkerExecutor();
        executor.execute(() -> finishGenerationFromPath(folderPath));
    }
    public final void finishGenerationFromPath (String folderPath) {
        // Runs on the worker thread. The visible page decides which kind of map definition is
        // handled, and a page that is none of the three passes all flags false.
        Fragment visible = getVisibleFragment();
        boolean mMaps =  visible instanceof MultiMapsFragment;
        boolean isWms =  visible instanceof WmsMapsFragment;
        boolean isWmts =  visible instanceof WmtsMapsFragment;
        // Imports definitions from the chosen folder, then exports the combined set into the app's
        // backup directory.
        MapDatabase.importMaps(folderPath,"", mMaps, isWms, isWmts);
        MapDatabase.exportMaps(Aplicacion.instance.getAppDirectory()+ AppConstants.BACKUP_DIR,".", mMaps, isWms, isWmts);
        aplicacion.showMessage(R.string.done,Toast.LENGTH_LONG,1);
        // All three source lists reload whatever page is showing.
        aplicacion.dataStore.getMultimapSources().reload();
        aplicacion.dataStore.getWmsSources().reload();
        aplicacion.dataStore.getWmtsSources().reload();
        if (!destroyed && !isFinishing()) {
            runOnUiThread(this::onMapsGenerated);
        }
    }
    public final void onMapsGenerated() {
        dismissProgressDialog();
        MapListFragment f = (MapListFragment) getVisibleFragment();
        if (f!=null) f.reloadList();
    }
    public class MapPagerAdapter extends PagerFragmentAdapter {
        public int itemCount;
        public MapPagerAdapter() {
            super(ActivityMapSelector3.this);
            // Must match the length of the title and icon arrays built in onCreate: 1
            // offline-only, 2 when config.killed is set, otherwise 5.
            this.itemCount = offlineOnly ? 1 : aplicacion.config.killed ? 2 : 5;
        }
        @Override
        public Fragment createFragment(int position) {
            Bundle args = new Bundle();
            // The tag is the pager position, which is the value getVisibleFragment compares with
            // selectedIndex.
            args.putInt("tag",position);
            Fragment fragment;
            // In offline-only mode position 0 builds the offline fragment (type 1), while its tag
            // stays 0, so it still matches selectedIndex 0.
            int type = offlineOnly ? 1 : position;
            switch (type) {
                case 0:
                    fragment = new OnlineMapsFragment();
                    break;
                case 1:
                    fragment = new OfflineMapsFragment();
                    break;
                case 2:
                    fragment = new MultiMapsFragment();
                    break;
                case 3:
                    fragment = new WmsMapsFragment();
                    break;
                case 4:
                    fragment = new WmtsMapsFragment();
                    break;
                default:
                    // Positions above 4 are not expected, because itemCount is at most 5.
                    throw new IllegalStateException("Unexpected value: " + type);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }
    }
    public final void importMapsFromPath(String importPath) {
        // Unlike generation, no progress dialog is shown; the worker just runs and then asks about
        // sharing.
        Executor executor = aplicacion.getWorkerExecutor();
        executor.execute(() -> finishImportFromPath(importPath));
    }
    public final void finishImportFromPath(String importPath) {
        Fragment visible = getVisibleFragment();
        boolean mmaps =  visible instanceof MultiMapsFragment;
        boolean isWms =  visible instanceof WmsMapsFragment;
        boolean isWmts =  visible instanceof WmtsMapsFragment;
        // Exports the definitions for the visible page type into the given folder.
        MapDatabase.exportMaps(importPath,"",mmaps, isWms, isWmts);
        aplicacion.showMessage(R.string.done,Toast.LENGTH_LONG,1);
        // Names the subfolder that holds the export, e.g. "/base" on the WMS page gives
        // "/base/wms_data"; any page other than composite or WMS falls through to "wmts_data".
        String folderPath= new File(importPath,mmaps?"mms_data":(isWms?"wms_data":"wmts_data")).getAbsolutePath();
        runOnUiThread(() -> onImportDone(folderPath));
    }
    public final void onImportDone(String folder) {
        // Reached on the UI thread after the export, and offers to share the exported folder.
        askShareTrack(folder);
    }

}
