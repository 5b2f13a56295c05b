/*
 * Lists one kind of search-and-rescue record (searches, targets, zones or teams), with the kind
 * fixed in onCreate from intent extras, and lets the user open, add, delete, import and sync them.
 * Lists are loaded from SearchRepository observables that run on an io scheduler and deliver on
 * the main thread; a shared DepthCounter tracks the loads still pending, and the progress dialog
 * closes when it reaches zero. Network and disk work is submitted to aplicacion.mainExecutor, and
 * results come back to the UI through runOnUiThread. Editing goes through a properties activity
 * started with request code 444, whose result is synced and merged back into items or returned to
 * the caller. searchIds, filled from the active searches, decides which targets, zones and teams
 * may be edited or deleted on the server.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarItem;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeam;
import com.obdera.oruxmaps.sar.modelo.SarZone;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import unnamed.AlertDialogBuilder;
import unnamed.Credentials;
import java.text.DateFormat;

import unnamed.DepthCounter;
import unnamed.Disposable;
import unnamed.DisposableBag;
import unnamed.DiskCache;
import unnamed.DrawableUtils;
import unnamed.LongKey;
import unnamed.FileUtils;
import unnamed.ImageTransform;
import unnamed.MainScheduler;
import unnamed.PreferenceStore;
import unnamed.RequestBuilder;
import unnamed.SarController;
import unnamed.SarSearchSync;
import unnamed.SarWebApi;
import unnamed.SearchRepository;
import unnamed.StringUtils2;
import unnamed.ThreadSchedulers;
import unnamed.Track;

public class ActivitySarListManager extends ActivityGenericList {
    /**
     * Mode flags. onCreate makes at most one of isTarget, isZone and isTeam true and sets
     * isSarList when none is; isSelector makes a click return the item instead of editing it.
     */
    public boolean isTarget, isZone, isSelector, isTeam, isSarList;
    /**
     * idSession is read only for a team selector and picks the teams to load; loadSar, when set by
     * the caller, forces a sync check in needsSarSync and is cleared after a load or sync.
     */
    public String idSession, loadSar;
    /**
     * Ids of the active searches, loaded only for non-selector target, zone and team lists outside
     * team mode; empty means no item from those lists counts as editable.
     */
    public final HashSet<String> searchIds = new HashSet<>();
    /**
     * When non-null, only targets and zones belonging to this search are kept in the list, and the
     * add button is shown.
     */
    public String idSearch;
    /**
     * Team mode: searches are fetched as a team member, items are read-only, and edited results
     * are returned to the caller instead of being synced.
     */
    public boolean searchesAsTeam;
    /**
     * Backing list for the adapter callbacks countItems and bindItem; positions passed to
     * itemChanged and itemInserted refer to this list.
     */
    public final ArrayList<SarItem> items = new ArrayList<>();
    /**
     * Holds the repository subscriptions made in loadItems so onDestroy can clear them.
     */
    public final DisposableBag disposables = new DisposableBag();

    /**
     * Runs on the executor after an edit. The server sync is tried only when the editor reported a
     * change; the UI step runs in both cases so the progress dialog always closes.
     */
    public final void handleUpdateResult(boolean edited, final SarItem item, final Serializable session) {
        if (edited) {
            if (SarWebApi.syncItem(item)) {
                safeToast(R.string.sync_ok, 1);
            } else {
                safeToast(R.string.error, 3);
            }
        }
        runOnUiThread(() -> onUpdateDone(item, session));
    }

    public final void onUpdateDone(SarItem item, Serializable session) {
        dismissProgressDialog();
        // A search returned together with a session goes back to the caller and finishes the
        // activity; anything else is merged into the visible list.
        if (item instanceof SarSearch && session != null) {
            returnResult(item, session);
        } else {
            upsertItem(item);
        }
    }

    public final void postAddSearch(final SarSearch search) {
        runOnUiThread(() -> addSearch(search));
    }

    public final void deleteItemAsync(SarItem item, boolean deleteRemote) {
        displayProgressDialog(getString(R.string.deleting_sar), null, false);
        aplicacion.mainExecutor.submit(() -> deleteItemRemote(item, deleteRemote));
    }

    /**
     * Replaces the item with the same id in place, keeping its position, or appends it. For
     * example, returning an edited item whose id sits at index 3 removes and reinserts at 3 and
     * notifies itemChanged(3).
     */
    public final void upsertItem(SarItem returnedItem) {
        int updatePos = -1;
        for (int i = 0; i < items.size(); i++) {
            final SarItem item = items.get(i);
            if (returnedItem.getId().equals(item.getId())) {
                updatePos = i;
                break;
            }
        }
        if (updatePos >= 0) {
            items.remove(updatePos);
            items.add(updatePos, returnedItem);
            itemChanged(updatePos);
        } else {
            items.add(returnedItem);
            itemInserted(items.size() - 1);
        }
    }

    /**
     * Shows the dialog here on the UI thread, then downloads in the background; onSyncDone closes
     * it and reloads.
     */
    public final void syncSar() {
        displayProgressDialog(getString(R.string.sync_sar), null, false);
        aplicacion.mainExecutor.submit(this::syncInBackground);
    }

    /**
     * Runs on the executor. Asks the server for every owned search id in the widest time range,
     * then fetches each one, passing the local copy's last update divided by 1000, or 0 when the
     * search is not in items.
     */
    public final void downloadOwnedSearches() {
        final Credentials credentials = aplicacion.getAccount();
        String[] filteredSearches = SarWebApi.getSearches(credentials.user, credentials.password, 0, Long.MAX_VALUE);
        if (filteredSearches == null || filteredSearches.length == 0) {
            safeToast(R.string.no_sync_need, 2);
        } else {
            int i = 0;
            for (final String searchId : filteredSearches) {
                final SarSearch localSearch = findSearchById(searchId);
                final SarSearch updatedSearch = SarWebApi.getSearch(credentials.user, credentials.password, searchId, localSearch == null ? 0 : localSearch.getLastUpdate() / 1000);
                // Only searches the server returned are marked as owned and saved, so the toast
                // counts real downloads.
                if (updatedSearch != null) {
                    updatedSearch.setAsOwner(true);
                    SearchRepository.saveSearch(updatedSearch, true, null);
                    i++;
                }
            }
            safeToast(getString(R.string.downloaded_searches, i), 2);
        }
    }

    /**
     * Runs on the executor. Same flow as downloadOwnedSearches for searches shared with the user's
     * teams, except that searches already held locally as owner are skipped so they are not
     * overwritten by the team copy.
     */
    public final void downloadSharedSearches() {
        final Credentials credentials = aplicacion.getAccount();
        String[] filteredSearches = SarWebApi.getTeamSearches(credentials.user, credentials.password, 0, Long.MAX_VALUE);
        int i = 0;
        if (filteredSearches != null) {
            for (String searchId : filteredSearches) {
                final SarSearch localSearch = findSearchById(searchId);
                if (localSearch != null && localSearch.iAmOwner()) {
                    continue;
                }
                final SarSearch updatedSearch = SarWebApi.getTeamSearch(credentials.user, credentials.password, searchId, localSearch == null ? 0 : localSearch.getLastUpdate() / 1000);
                if (updatedSearch != null) {
                    // In team mode the search is saved under the current account user; otherwise
                    // no user is passed.
                    SearchRepository.saveSearch(updatedSearch, true, searchesAsTeam ? aplicacion.getAccount().user : null);
                    i++;
                }
            }
        }
        safeToast(getString(R.string.downloaded_searches, i), 2);
        // The timestamp is written even when the server returned nothing; needsSarSync compares
        // against it.
        PreferenceStore.getPreferences().edit().putLong("last_check_sar_sh", System.currentTimeMillis()).apply();
    }

    public final void updateItem(final SarItem returnedItem, Serializable session, boolean edited) {
        // returned item after activity edit/add process
        if (searchesAsTeam) {
            returnResult(returnedItem, session);
            return;
        }

        displayProgressDialog(getString(R.string.updating_search), null, false);
        aplicacion.mainExecutor.submit(() -> handleUpdateResult(edited, returnedItem, session));
    }

    public final void loadSarFiles(String[] xmlList, Uri[] uriList) {
        displayProgressDialog(getString(R.string.loading_sar), null, false);
        aplicacion.mainExecutor.submit(() -> loadSarFilesNow(xmlList, uriList));
    }

    /**
     * Returns true when it has started a sync. When loadSar is set, lastCheck stays 0 and the
     * check always passes, forcing a sync; otherwise the stored time is used. The limit is 6 ×
     * 3600 × 1000 = 21,600,000 ms, six hours: a check seven hours old syncs, one two hours old
     * does not. loadSar is cleared so the reload after the sync reads the timestamp just written
     * and loads normally.
     */
    public final boolean needsSarSync() {
        long lastCheck = 0;

        if (loadSar == null) {
            final SharedPreferences preferences = PreferenceStore.getPreferences();
            lastCheck = preferences.getLong("last_check_sar_sh", 0);
        }

        if (System.currentTimeMillis() - lastCheck > (6 * 3600 * 1000)) {
            loadSar = null;
            syncSar();
            return true;
        }

        return false;
    }

    /**
     * A new item (null) or a search is read-only only in team mode. A target is editable only if
     * its search is among searchIds; a read-only zone does not open the editor at all; other items
     * such as teams need searchIds to be non-empty.
     */
    public final void openSarEditor(SarItem currentItem, String uuid, String idCurrentSearch) {
        boolean noEditable = searchesAsTeam;

        if (currentItem != null && !(currentItem instanceof SarSearch)) {
            if (currentItem instanceof SarTarget) {
                final SarTarget target = (SarTarget) currentItem;
                noEditable = searchesAsTeam || searchIds.isEmpty() || !searchIds.contains(target.getIdSearch());
            } else if (currentItem instanceof SarZone) {
                final SarZone zone = (SarZone) currentItem;
                noEditable = searchesAsTeam || searchIds.isEmpty() || !searchIds.contains(zone.getIdSearch());
                if (noEditable)
                    return;
            } else { // sar item
                noEditable = searchesAsTeam || searchIds.isEmpty();
            }
        }

        // The editor class follows the same mode priority as onCreate: search list, then target,
        // then team, and zone otherwise.
        final Intent intent = new Intent(this, isSarList ? ActivitySarProperties.class : isTarget ? ActivitySarTargetProperties.class : isTeam ? ActivitySarTeamProperties.class : ActivitySarZoneProperties.class);
        intent.putExtra("idSearch", idCurrentSearch);
        intent.putExtra("noEditable", noEditable);
        intent.putExtra("uuid", uuid);
        startActivityForResult(intent, 444);
    }

    public final void returnResult(SarItem item, Serializable session) {
        final Intent resultIntent = new Intent();
        // The item object itself is stored under the "uuid" key, the same key the editor result
        // uses.
        resultIntent.putExtra("uuid", item);
        resultIntent.putExtra("sar_session", session);
        resultIntent.putExtra("asTeamSession", searchesAsTeam);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Returns null when no item has that id, and also when the first item with that id is not a
     * search, because the loop stops at the first id match.
     */
    public final SarSearch findSearchById(String searchId) {
        SarSearch searchFound = null;
        for (final SarItem item : items) {
            if (item.getId().equals(searchId)) {
                if (item instanceof SarSearch)
                    searchFound = (SarSearch) item;
                break;
            }
        }
        return searchFound;
    }

    public final void openImportDialog() {
        FileUtils.openFilePicker(this, aplicacion.config.importDir, 181, null, true);
    }

    public final void saveSearchAsync(final SarSearch item) {
        displayProgressDialog(getString(R.string.saving_sar), null, false);
        aplicacion.mainExecutor.submit(() -> saveSearch(item));
    }

    /**
     * Runs on the executor. Each file that loads is handed to the UI thread separately; files that
     * fail to load are skipped without a message.
     */
    public final void loadSarFilesNow(String[] xmlList, Uri[] uriList) {
        if (xmlList != null) {
            for (String pathXml : xmlList) {
                final SarSearch loadedSearch = SarSearchSync.loadSearch(pathXml);
                if (loadedSearch != null)
                    postAddSearch(loadedSearch);
            }
        }

        if (uriList != null) {
            for (Uri androidUri : uriList) {
                final SarSearch loadedSearch = SarSearchSync.loadSearch(androidUri.toString());
                if (loadedSearch != null)
                    postAddSearch(loadedSearch);
            }
        }

        dismissProgressDialog();
    }

    public final void onDeleteServerConfirmed(SarItem item, DialogInterface i, int j) {
        deleteItemAsync(item, true);
    }

    public final void onDeleteLocalConfirmed(SarItem item, DialogInterface i, int j) {
        deleteItemAsync(item, false);
    }

    /**
     * In selector mode the clicked item is returned to the caller; otherwise the editor opens with
     * the id of the search the zone or target belongs to, or null for other kinds.
     */
    public final void onItemClick(SarItem item, View v) {
        if (isSelector) {
            final Intent intent = new Intent();
            intent.putExtra("uuid", item);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            String idSearchForItem = null;
            if (item instanceof SarZone) {
                final SarZone zone = (SarZone) item;
                idSearchForItem = zone.getIdSearch();
            } else if (item instanceof SarTarget) {
                final SarTarget target = (SarTarget) item;
                idSearchForItem = target.getIdSearch();
            }
            openSarEditor(item, item.getId(), idSearchForItem);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 444) {
            if (data == null || resultCode != RESULT_OK)
                return;

            // The editor returns the whole item under "uuid"; without one there is nothing to
            // merge.
            SarItem currentItem = (SarItem) data.getSerializableExtra("uuid");
            if (currentItem == null)
                return;

            // A missing "updated" flag counts as edited, so the item is synced.
            boolean edited = data.getBooleanExtra("updated", true);

            Serializable sarSession = data.getSerializableExtra("sar_session");

            updateItem(currentItem, sarSession, edited);

        } else if (requestCode == 181) {
            if (resultCode != RESULT_OK)
                return;
            // The picker result is split into paths and URIs and passed to onImportPicked.
            FileUtils.parseSelection(data, this::onImportPicked);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Mode flags are read in priority order (target, zone, team) before super.onCreate, so
        // they are already set if the base class calls the overridden hooks during its own setup.
        isTarget = getIntent().getBooleanExtra("isTarget", false);
        isZone = !isTarget && getIntent().getBooleanExtra("isZone", false);
        isTeam = !isTarget && !isZone && getIntent().getBooleanExtra("isTeam", false);
        isSarList = !isZone && !isTeam && !isTarget;
        isSelector = getIntent().getBooleanExtra("isSelector", false);
        if (isSelector && isTeam) {
            idSession = getIntent().getStringExtra("idSession");
        }
        idSearch = getIntent().getStringExtra("idSearch");
        searchesAsTeam = getIntent().getBooleanExtra("searchesAsTeam", false);
        loadSar = getIntent().getStringExtra("load_sar");
        super.onCreate(savedInstanceState);

        // Everything here needs account credentials, so without an account the login screen opens
        // and this activity closes.
        if (!aplicacion.hasAccount()) {
            startActivity(new Intent(this, ActivityLogin.class));
            safeToast(R.string.no_registrado, 3);
            finish();
            return;
        }

        SarController.getInstance().resumePendingSyncs();
        StringUtils2.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add button appears for the search list outside team mode, for teams, and for any
        // list limited to one search.
        if ((isSarList && !searchesAsTeam) || isTeam || idSearch != null)
            menu.add(Menu.NONE, 1, Menu.NONE, null)
                    .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_mas, aplicacion.config.iconColor))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (isSarList)
            menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.sync_proc))
                    .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_refresh, aplicacion.config.iconColor))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (isSarList)
            menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.import_file))
                    .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_open, aplicacion.config.iconColor))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.qa_orux_help))
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda, aplicacion.config.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        items.clear();
        disposables.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 0 to 3 match the items added in onCreateOptionsMenu; any other id goes to the base
        // class.
        switch (item.getItemId()) {
            case 0:
                new AlertDialogBuilder.Builder(this)
                        .setType(2)
                        .setMessage(R.string.sar_list_help)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();
                break;
            case 1:
                // Opens the editor with no item, creating a new one under the current search if
                // any.
                openSarEditor(null, null, idSearch);
                break;
            case 2:
                syncSar();
                break;
            case 3:
                openImportDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * One of the two loads started in loadItems; whichever finishes last closes the dialog and
     * refreshes.
     */
    public final void onSearchIdsLoaded(DepthCounter depth, List list) {
        if (--depth.count == 0) {
            dismissProgressDialog();
            refreshList();
        }
        searchIds.addAll(list);
    }

    @Override
    public void removeItemAt(int position) {
        if (position < 0 || position >= items.size())
            return;

        final SarItem item = items.get(position);
        items.remove(position);

        if (item instanceof SarSearch) {
            final SarSearch search = (SarSearch) item;
            // Only an owned search asks whether to delete on the server; a search held as a team
            // member is deleted locally only.
            if (search.iAmOwner()) {
                new AlertDialogBuilder.Builder(this)
                        .setType(3)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.also_server)
                        .setPositiveButton(R.string.yes, (dialog, which) -> onDeleteServerConfirmed(item, dialog, which))
                        .setNegativeButton(R.string.no, (dialog, which) -> onDeleteLocalConfirmed(item, dialog, which))
                        .create()
                        .show();
            } else {
                deleteItemAsync(item, false);
            }
        } else if (searchIds.isEmpty()) {
            deleteItemAsync(item, false);
        } else {
            String idSearchForItem = null;
            if (item instanceof SarZone) {
                final SarZone zone = (SarZone) item;
                idSearchForItem = zone.getIdSearch();
            } else if (item instanceof SarTarget) {
                final SarTarget target = (SarTarget) item;
                idSearchForItem = target.getIdSearch();
            }

            // A target or zone is deleted on the server only when its search is one of the active
            // searches; an item without a search id, such as a team, is always deleted there too.
            deleteItemAsync(item, idSearchForItem == null || searchIds.contains(idSearchForItem));
        }
    }

    /**
     * Counts down like the success path so a failed load still closes the dialog.
     */
    public final void onLoadError(DepthCounter depth, Throwable throwable) {
        if (--depth.count == 0) {
            dismissProgressDialog();
            refreshList();
        }
        safeToast(R.string.error, 3);
    }

    @Override
    public void bindItem(int position, View view, ItemViewHolder holder) {
        final SarItem item = items.get(position);
        view.setOnClickListener(v -> onItemClick(item, v));
        final CheckBox cb = view.findViewById(R.id.cb);
        // The row layout's checkbox is not used in this list.
        cb.setVisibility(View.GONE);
        final TextView name = view.findViewById(R.id.tv_name), dataCreated = view.findViewById(R.id.tv_creada), desc = view.findViewById(R.id.tv_desc), finishDate = view.findViewById(R.id.tv_end_data);
        name.setText(item.getName());
        desc.setText(item.getDescription());
        ImageView typeIcon = view.findViewById(R.id.iv_type2);
        final AppCompatImageView mapView = view.findViewById(R.id.im_mapa);

        if (item instanceof SarSearch) {
            SarSearch search = (SarSearch) item;
            // The edit icon marks searches the user owns, except in team mode where everything is
            // read-only.
            if (search.iAmOwner() && !searchesAsTeam)
                typeIcon.setImageResource(R.drawable.botones_edit);
            else
                typeIcon.setImageResource(R.drawable.botones_visible);
            // A start or end date of 0 or less shows as "---".
            dataCreated.setText(search.getStartDate() > 0 ? DateFormat.getDateTimeInstance().format(search.getStartDate()) : "---");
            finishDate.setText(getString(R.string.ending, search.getEndDate() > 0 ? DateFormat.getDateTimeInstance().format(search.getEndDate()) : "---"));
            RequestBuilder glideImage;

            // The thumbnail is a random picture taken from all the search's targets. The file's
            // last-modified time is the Glide signature, so a changed file is not served from the
            // old cache entry, and the override size is 100 density-scaled pixels, 200 × 200 at
            // density 2.0.
            if (search.targets.size() > 0) {
                final List<String> pictureList = new ArrayList<>();
                for (SarTarget target : search.targets) {
                    pictureList.addAll(target.getPictures());
                }
                if (!pictureList.isEmpty()) {
                    int nRandom = new Random().nextInt(pictureList.size());
                    glideImage = com.bumptech.glide.Glide.with(this)
                            .load(pictureList.get(nRandom))
                            .signature(new LongKey(new File(pictureList.get(nRandom)).lastModified()))
                            .diskCacheStrategy(DiskCache.DEFAULT)
                            .apply(new ImageTransform().override((int) (100 * Aplicacion.instance.config.density), (int) (100 * Aplicacion.instance.config.density)))
                            .placeholder(R.drawable.placeholder);
                    glideImage.into(mapView);
                } else
                    mapView.setImageResource(R.drawable.placeholder);
            } else
                mapView.setImageResource(R.drawable.placeholder);

        } else if (item instanceof SarTarget) {
            // Selector rows show a pick icon; otherwise targets of active searches show an edit
            // icon.
            int mode = R.drawable.botones_visible;
            if (isSelector) {
                mode = R.drawable.botones_pick;
            } else {
                final SarTarget target = (SarTarget) item;
                if (searchIds.contains(target.getIdSearch()))
                    mode = R.drawable.botones_edit;
            }
            typeIcon.setImageResource(mode);
            final DateFormat formatter = DateFormat.getDateTimeInstance();
            final SarTarget target = (SarTarget) item;
            // The lost date is formatted as is, with no "---" fallback for 0.
            dataCreated.setText(formatter.format(target.getLostDate()));
            finishDate.setText(getString(R.string.found_target, target.getFoundDate() > 0 ? DateFormat.getDateTimeInstance().format(target.getFoundDate()) : "---"));
            RequestBuilder glideImage;
            if (!target.getPictures().isEmpty()) {
                int nRandom = new Random().nextInt(target.getPictures().size());
                glideImage = com.bumptech.glide.Glide.with(this)
                        .load(target.getPictures().get(nRandom))
                        .diskCacheStrategy(DiskCache.DEFAULT)
                        .signature(new LongKey(new File(target.getPictures().get(nRandom)).lastModified()))
                        .apply(new ImageTransform().override((int) (100 * Aplicacion.instance.config.density), (int) (100 * Aplicacion.instance.config.density)))
                        .placeholder(R.drawable.placeholder);
                glideImage.into(mapView);
            } else
                mapView.setImageResource(R.drawable.placeholder);
        } else if (item instanceof SarTeam) {
            int mode = R.drawable.botones_visible;
            if (isSelector) {
                mode = R.drawable.botones_pick;
            } else if (!searchIds.isEmpty()) {
                mode = R.drawable.botones_edit;
            }
            typeIcon.setImageResource(mode);
            // Teams have no dates, so the creation field shows the team id.
            dataCreated.setText(item.getId());
            final SarTeam team = (SarTeam) item;
            RequestBuilder glideImage;
            if (team.getAvatar() != null) {
                glideImage = com.bumptech.glide.Glide.with(this)
                        .load(team.getAvatar())
                        .diskCacheStrategy(DiskCache.DEFAULT)
                        .signature(new LongKey(new File(team.getAvatar()).lastModified()))
                        .apply(new ImageTransform().override((int) (100 * Aplicacion.instance.config.density), (int) (100 * Aplicacion.instance.config.density)))
                        .placeholder(R.drawable.placeholder);
                glideImage.into(mapView);
            } else
                mapView.setImageResource(R.drawable.placeholder);
        } else if (item instanceof SarZone) {
            int mode = R.drawable.botones_visible;
            if (isSelector) {
                mode = R.drawable.botones_pick;
            } else {
                final SarZone zone = (SarZone) item;
                if (searchIds.contains(zone.getIdSearch()))
                    mode = R.drawable.botones_edit;
            }
            typeIcon.setImageResource(mode);
            RequestBuilder glideImage;
            final SarZone zone = (SarZone) item;
            // A trackId of -1 or lower means no track; otherwise a Track carrying only the id is
            // passed to Glide as the model for the thumbnail, without a disk cache strategy or
            // signature.
            if (zone.getTrackId() > -1) {
                Track track = new Track();
                track.trackId = zone.getTrackId();
                glideImage = com.bumptech.glide.Glide.with(this)
                        .load(track)
                        .apply(new ImageTransform().override((int) (100 * Aplicacion.instance.config.density), (int) (100 * Aplicacion.instance.config.density)))
                        .placeholder(R.drawable.placeholder);
                glideImage.into(mapView);
            } else
                mapView.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Used only when idSearch is non-null. Targets and zones must belong to idSearch; any other
     * kind always passes.
     */
    public final boolean isInCurrentSearch(SarItem item) {
        if (item instanceof SarTarget) {
            final SarTarget target = (SarTarget) item;
            return idSearch.equals(target.getIdSearch());
        }

        if (item instanceof SarZone) {
            final SarZone zone = (SarZone) item;
            return idSearch.equals(zone.getIdSearch());
        }

        return true;
    }

    @Override
    public void loadItems(Bundle savedInstanceState) {
        // In team mode, a sync started here reloads the list itself through onSyncDone, so this
        // load is skipped.
        if (searchesAsTeam) {
            if (needsSarSync()) {
                return;
            }
        }

        displayProgressDialog(getString(R.string.loading_searches), null, false);
        // pending loads; the progress dialog closes when the last one finishes
        final DepthCounter depth = new DepthCounter(1);
        // Non-selector target, zone and team lists outside team mode also load the active search
        // ids, so two results must arrive before the dialog closes.
        if (!isSelector && !searchesAsTeam && !isSarList) {
            depth.count = 2;
            Disposable d1 = SearchRepository.getActiveSearchDisposable().subscribeOn(ThreadSchedulers.io()).observeOn(MainScheduler.get()).subscribe(list -> onSearchIdsLoaded(depth, list), throwable -> onLoadError(depth, throwable));
            disposables.add(d1);
        }

        // The main list source follows the mode: team searches for the account user, all searches,
        // teams of idSession, all targets, or all zones.
        Disposable d = (searchesAsTeam ? SearchRepository.getSearchesByTeamDisposable(aplicacion.getAccount().user) : (isSarList ? SearchRepository.getAllSearchDisposable() : (isTeam ? SearchRepository.getTeamsDisposable(idSession) : (isTarget ? SearchRepository.getAllTargetsDisposable() : SearchRepository.getAllZonesDisposable()))))
                .subscribeOn(ThreadSchedulers.io())
                .observeOn(MainScheduler.get())
                .subscribe(list -> onSearchesLoaded(depth, list), throwable -> onLoadAllError(depth, throwable));
        disposables.add(d);
    }

    /**
     * Replaces the whole list with the new result, keeping only items of idSearch when it is set.
     * loadSar is cleared so later checks use the stored sync time.
     */
    public final void onSearchesLoaded(DepthCounter depth, List list) {
        depth.count--;
        items.clear();
        if (idSearch == null) {
            items.addAll(list);
        } else {
            items.addAll((Collection<? extends SarItem>) list.stream().filter(item -> isInCurrentSearch((SarItem) item)).collect(Collectors.toList()));
        }
        if (depth.count == 0) {
            dismissProgressDialog();
            refreshList();
        }
        loadSar = null;
    }

    @Override
    public String getTitleText() {
        return getString(isSarList ? R.string.sars_list : isTarget ? R.string.targets : isZone ? R.string.zones : R.string.teams);
    }

    public final void onLoadAllError(DepthCounter depth, Throwable throwable) {
        if (--depth.count == 0) {
            dismissProgressDialog();
            refreshList();
        }
        safeToast(R.string.error, 3);
    }

    /**
     * Runs on the executor; the owner user is passed only in team mode, as in
     * downloadSharedSearches.
     */
    public final void saveSearch(SarSearch item) {
        SearchRepository.saveSearch(item, true, searchesAsTeam ? aplicacion.getAccount().user : null);
        dismissProgressDialog();
    }

    /**
     * Runs on the UI thread. A search whose id is already listed is rejected with a toast;
     * otherwise it is shown at once and saved in the background.
     */
    public final void addSearch(SarSearch restoredItem) {
        for (final SarItem item : items) {
            if (restoredItem.getId().equals(item.getId())) {
                safeToast(R.string.error_already_added, 3);
                return;
            }
        }
        items.add(restoredItem);
        itemInserted(items.size() - 1);
        saveSearchAsync(restoredItem);
    }

    /**
     * When the path list is non-null only paths are loaded and URIs are ignored; an empty
     * selection loads nothing.
     */
    public final void onImportPicked(List p, List u, List d) {
        if ((p != null)) {
            if (!p.isEmpty())
                loadSarFiles((String[]) p.toArray(new String[0]), null);
        } else {
            if (!u.isEmpty())
                loadSarFiles(null, (Uri[]) u.toArray(new Uri[0]));
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.sar_item;
    }

    /**
     * Runs on the executor. SearchRepository.updateItem is always called first; the server is
     * contacted only when deleteAlsoServer is set, so a local-only delete always reports success.
     */
    public final void deleteItemRemote(SarItem item, boolean deleteAlsoServer) {
        SearchRepository.updateItem(item);
        if (!deleteAlsoServer || SarWebApi.deleteItem(item)) {
            safeToast(R.string.ok_auth_strava, 1);
        } else {
            safeToast(R.string.error, 3);
        }
        dismissProgressDialog();
    }

    @Override
    public int countItems() {
        return items.size();
    }

    public final void onSyncDone() {
        // The sync can finish after the user has left, so the UI is touched only while the
        // activity is alive.
        if (!destroyed && !isFinishing()) {
            dismissProgressDialog();
            loadItems(null);
            safeToast(R.string.sync_ok, 1);
            refreshList();
        }
    }

    /**
     * Runs on the executor; team mode downloads shared searches, otherwise owned ones, and the UI
     * is updated afterwards on the main thread.
     */
    public final void syncInBackground() {
        if (searchesAsTeam) {
            downloadSharedSearches();
        } else {
            downloadOwnedSearches();
        }
        runOnUiThread(this::onSyncDone);
    }

}
