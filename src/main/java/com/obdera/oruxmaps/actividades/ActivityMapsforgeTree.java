/*
 * Lets the user build a POI search from the category tree of a POI file and returns the choices to
 * the caller as a result Intent. The file's tree is parsed off the main thread by searchPois and
 * delivered back through onTreeLoaded. It is then shown as a multi-level list whose rows carry
 * three-state checkboxes. The activity's views and the TreeViewModel share all state: search text,
 * flags, max results, the loaded root items and the selected categories. The view model must be
 * filled from the launching Intent before initViews runs, because initViews reads every field of
 * it, including the four-element bounding box.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.LevelBeamView;
import com.obdera.oruxmapsbeta.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import it.sephiroth.android.library.checkbox3state.CheckBox3;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import pl.openrnd.multilevellistview.MultiLevelListView;

import unnamed.AlertDialogBuilder;
import unnamed.Attributes2;
import unnamed.CoordinateFormatter;
import unnamed.Disposable;
import unnamed.DisposableGroup;
import unnamed.DrawableUtils;
import unnamed.EventPayload;
import unnamed.FlagHolder;
import unnamed.MainScheduler;
import unnamed.MessageDialog;
import unnamed.ObservableSingle;
import unnamed.SingleEmitter;
import unnamed.ThreadSchedulers;
import unnamed.TrackQuery;
import unnamed.TreeItemClickListener;
import unnamed.TreeItemInfo;
import unnamed.TreeListAdapter;
import unnamed.TypeParser;

public class ActivityMapsforgeTree extends MiSherlockFragmentActivity {

    /**
     * Holds each tree-load subscription so onDestroy can dispose of any load still running and
     * stop it reaching a destroyed activity.
     */
    public final DisposableGroup disposables = new DisposableGroup();
    public MultiLevelListView listView;
    public TreeAdapter adapter;
    public EditText searchText;
    public EditText maxResultsText;
    public TreeViewModel viewModel;
    public CheckBox ignoreCheckBox, orCheckBox;
    /**
     * Kept as a field so the same listener can be attached to the always-expanded switch; the
     * handler ignores any other button by checking its id.
     */
    public final CompoundButton.OnCheckedChangeListener expandedListener = this::onAlwaysExpandedChanged;


    private void showHelp() {
        MessageDialog.newInstance(
                getString(R.string.qa_orux_help),
                getString(R.string.maps_search_info2, getString(R.string.ign_bounding)),
                false
        ).show(getSupportFragmentManager(), "info", true);
    }

    /**
     * The message names only the current file; answering yes opens the file chooser, whose result
     * is handled in onActivityResult under request code 666.
     */
    public final void askUseMapFile() {
        new AlertDialogBuilder.Builder(this)
                .setMessage(getString(R.string.ask_file, new File(viewModel.path).getName()))
                .setPositiveButton(R.string.yes, this::openFileChooserFromDialog)
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    public final void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A search needs at least one selected category or non-blank text, otherwise only a toast is
     * shown and the activity stays open.
     */
    public final void acceptSearch() {
        String text = searchText.getText().toString().trim();
        if (viewModel.selectedItems.isEmpty() && text.isEmpty()) {
            safeToast(R.string.empty_search);
            return;
        }
        Intent intent = new Intent();
        // Selected categories go out as their ids in selection order; because checking a parent
        // also adds its descendants, one checked parent with two children yields three ids.
        int headers[] = new int[viewModel.selectedItems.size()];
        for (int h = 0; h < headers.length; h++) {
            headers[h] = viewModel.selectedItems.get(h).getId();
        }
        intent.putExtra("cats", headers);
        if (!text.isEmpty()) {
            intent.putExtra("cadena", text);
        }
        // The default of 9999 is used when the field is empty or not a number; a typed "-50"
        // becomes 50 through Math.abs.
        int max = 9999;
        try {
            max = Math.abs(Integer.parseInt(maxResultsText.getText().toString()));
        } catch (Exception ignored) {

        }
        intent.putExtra("max", max);
        intent.putExtra("ignore", this.ignoreCheckBox.isChecked());
        intent.putExtra("or", this.orCheckBox.isChecked());
        intent.putExtra("mapsforge_file", viewModel.path);
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void loadPoiTree(String path) {
        // The subscription is created before the progress dialog so that the dialog's dismiss
        // callback can dispose of it, which drops the result if the user cancels the dialog.
        final Disposable dis = createLoadObservable(path)
                .subscribeOn(ThreadSchedulers.background())
                .observeOn(MainScheduler.mainThread())
                .subscribe(result -> onTreeLoaded((EventPayload) result), error -> onLoadError((Throwable) error));
        displayProgressDialog(
                getString(R.string.proceso_largo),
                (dialog) -> cancelOnDialogDismiss(dis, dialog), false);
        disposables.add(dis);
    }

    /**
     * The dialog argument is unused; dismissing the dialog just cancels the pending load.
     */
    public static void cancelOnDialogDismiss(Disposable disposable, DialogInterface dialogInterface) {
        disposable.dispose();
    }

    public final void setInAnyChecked(CompoundButton button, boolean checked) {
        // Writes the flag straight into the view model so a recreated activity restores the
        // checkbox from it.
        viewModel.inAny = checked;
    }

    public final void setIgnoreChecked(CompoundButton button, boolean checked) {
        viewModel.ignore = checked;
    }

    /**
     * Called from onCreate after the view model is filled; the checkbox states are set before
     * their listeners are attached, so the initial values do not echo back through the handlers.
     */
    public final void initViews() {
        setContentView(R.layout.activity_mapsforge_pois_tree);

        orCheckBox = ((CheckBox) findViewById(R.id.cb_or));
        orCheckBox.setChecked(viewModel.inAny);
        orCheckBox.setOnCheckedChangeListener(this::setInAnyChecked);

        ignoreCheckBox = (CheckBox) findViewById(R.id.switch1);
        ignoreCheckBox.setChecked(viewModel.ignore);
        ignoreCheckBox.setOnCheckedChangeListener(this::setIgnoreChecked);

        listView = findViewById(R.id.listView);

        EditText etMax = maxResultsText = findViewById(R.id.et_max);
        // A stored value of zero or less leaves the field empty, and acceptSearch then falls back
        // to 9999.
        if (viewModel.maxResults > 0)
            etMax.setText(String.valueOf(viewModel.maxResults));

        SwitchCompat expandAllSwitchCompat = findViewById(R.id.alwaysExpanded);
        expandAllSwitchCompat.setChecked(viewModel.alwaysExpanded);
        expandAllSwitchCompat.setOnCheckedChangeListener(expandedListener);
        // The switch was set before its listener was attached, so the initial expansion mode has
        // to be applied here by hand.
        applyAlwaysExpanded(expandAllSwitchCompat.isChecked());

        adapter = new TreeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        searchText = findViewById(R.id.et_text);
        if (viewModel.searchText != null) searchText.setText(viewModel.searchText);

        TextView bbTextView = findViewById(R.id.tv_bb);

        // The bounding box is read as index 1 and 2 for the first latitude/longitude line pair and
        // index 0 and 3 for the second, so the "bb" extra must have at least four values.
        bbTextView.setText(String.format(Aplicacion.systemLocale,
                "%s\n%s\n%s\n%s",
                CoordinateFormatter.formatLatitude(viewModel.boundingBox[1], Aplicacion.instance.config.marginTop, true, false),
                CoordinateFormatter.formatLongitude(viewModel.boundingBox[2], Aplicacion.instance.config.marginTop, true, false),
                CoordinateFormatter.formatLatitude(viewModel.boundingBox[0], Aplicacion.instance.config.marginTop, true, false),
                CoordinateFormatter.formatLongitude(viewModel.boundingBox[3], Aplicacion.instance.config.marginTop, true, false))
        );

        // The optional "bitmap" extra holds encoded image bytes that Glide decodes into the map
        // preview; without it the image view is left as it is.
        byte[] bitmap = getIntent().getByteArrayExtra("bitmap");
        if (bitmap != null) {
            ImageView mapImage = findViewById(R.id.im_map);
            com.bumptech.glide.Glide.with(this)
                    .load(bitmap)
                    .into(mapImage);
        }

        // A recreated activity reuses the root items held by the view model instead of parsing the
        // file again.
        if (viewModel.rootItems == null)
            loadPoiTree(viewModel.path);
        else
            adapter.setItems(viewModel.rootItems);
    }

    /**
     * The root category itself is not shown; its children, sorted by title, become the top level
     * and are kept in the view model for reuse.
     */
    public final void onTreeLoaded(EventPayload e) {
        dismissProgressDialog();
        ArrayList<EventPayload> items = new ArrayList<>(e.getChildren());
        items.sort(Comparator.comparing(EventPayload::getTitle));
        viewModel.rootItems = items;
        adapter.setItems(items);
        adapter.refresh();
    }

    public final void onLoadError(Throwable throwable) {
        // Failures from searchPois carry the message "error!", so that text is what the toast
        // shows when the file cannot be read.
        if (throwable != null && throwable.getMessage() != null)
            safeToast(throwable.getMessage(), 3);
        dismissProgressDialog();
    }


    public static void collapseItem(EventPayload ws) {
        ws.expanded = false;
    }

    public final void onAlwaysExpandedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton.getId() != R.id.alwaysExpanded)
            return;
        // Only the top-level items are collapsed; deeper items keep their expanded flag for when
        // the tree is next expanded by hand.
        if (!b && viewModel.rootItems != null)
            viewModel.rootItems.forEach(ActivityMapsforgeTree::collapseItem);
        applyAlwaysExpanded(b);
    }


    public final ObservableSingle createLoadObservable(String absolutePath) {
        // Deferred: searchPois runs only when loadPoiTree subscribes, on the background scheduler.
        return ObservableSingle.create(emitter -> searchPois(absolutePath, emitter));
    }

    // Reads the category tree of the POI file and emits its root, or an error if it could not be read
    public static void searchPois(String absolutePath, SingleEmitter emitter) {
        // Every Throwable from parsing or reading is swallowed. The reader is closed in finally
        // whether or not the read worked, and a missing root is then reported as an error.
        TrackQuery reader = null;
        EventPayload event = null;

        try {
            reader = TypeParser.parse(absolutePath);

            event = reader.getCategoryManager().getRootCategory();

        } catch (Throwable ignored) {

        } finally {
            if (reader != null)
                reader.close();

        }
        if (event != null) {
            emitter.onSuccess(event);
        } else {
            emitter.onError(new RuntimeException("error!"));
        }
    }

    public final void openFileChooser() {
        // Restricts the chooser to plain files whose name ends in ".poi", matched
        // case-insensitively.
        final Intent intent = new Intent(this, MiFileChooserActivity.class);
        intent.putExtra(FileChooserActivity._FilterMode, group.pals.android.lib.ui.filechooser.services.IFileProvider.FilterMode.FilesOnly);
        intent.putExtra("regex_filename_filter", "(?si).*\\.(poi)$");
        // Starts in the configured POI folder, and falls back to the app directory if building a
        // LocalFile for that folder throws.
        try {
            intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.config.poisDir));
        } catch (Exception e2) {
            intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getAppDirectory()));
        }
        startActivityForResult(intent, 666);
    }

    public final void openFileChooserFromDialog(DialogInterface dialogInterface, int i) {
        openFileChooser();
    }

    /**
     * Stores the mode as well as applying it, because getItemView hides expand arrows whenever the
     * view model says always expanded.
     */
    public final void applyAlwaysExpanded(boolean alwaysExpanded) {
        viewModel.alwaysExpanded = alwaysExpanded;
        listView.setAlwaysExpanded(alwaysExpanded);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        // Only the first returned file is used. Picking the file already loaded does nothing; a
        // different file clears the selection, whose items belong to the old tree, and reloads.
        if (requestCode == 666) {
            List<File> files = (List<File>) data.getSerializableExtra("results");
            String path = null;
            if (files != null) {
                for (File f : files) {
                    path = f.getAbsolutePath();
                    break;
                }
            }

            if (path != null && !path.equals(viewModel.path)) {
                viewModel.path = path;
                viewModel
                        .selectedItems
                        .clear();
                loadPoiTree(viewModel.path);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view model is fetched before super.onCreate, and the theme is set before it as
        // Android requires for the theme to apply to the views.
        viewModel = new ViewModelProvider(this).get(TreeViewModel.class);
        setTheme(Aplicacion.instance.config.themeId);
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted())
            return;

        Intent intent = getIntent();

        // Intent extras are read only while path is still unset, so an activity recreated with a
        // filled view model keeps the user's edits. The defaults are false for both flags and 9999
        // for max results.
        if (viewModel.path == null) {
            viewModel.path = intent.getStringExtra("mapsforge_file");
            viewModel.inAny = intent.getBooleanExtra("in_any", false);
            viewModel.searchText = intent.getStringExtra("texto");
            viewModel.boundingBox = intent.getDoubleArrayExtra("bb");
            viewModel.ignore = intent.getBooleanExtra("ignore", false);
            viewModel.maxResults = intent.getIntExtra("max_results", 9999);
        }
        initViews();
        setActionBarNoBack(getString(R.string.poi_search));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The item ids are what onOptionsItemSelected switches on: 0 accepts, 1 cancels, 2 shows
        // help and 3 asks to pick another POI file. The first three show icons only, while 3 stays
        // in the overflow menu.
        menu.add(0, 2, 0, "")
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda, aplicacion.config.iconTint))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0, "")
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, aplicacion.config.iconTint))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 0, 0, "")
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.config.iconTint))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 3, 0, getString(R.string.sel_poi_file))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);


        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes of any tree load still in flight so its result is not delivered after the
        // activity is gone.
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 0:
                acceptSearch();
                break;
            case 1:
                cancel();
                break;
            case 2:
                showHelp();
                break;
            case 3:
                askUseMapFile();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the typed maximum so recreation restores it. Empty or non-numeric text keeps the
        // previous value, and a negative number is stored as typed, so initViews leaves the field
        // empty for it.
        String max = maxResultsText.getText().toString();
        if (!max.isEmpty()) {
            try {
                viewModel.maxResults = Integer.parseInt(max);
            } catch (NumberFormatException e) {

            }
        }
    }

    public final TreeItemClickListener itemClickListener = new TreeItemClickListener() {

        @Override
        public void onItemClicked(MultiLevelListView parent, View view, Object item, TreeItemInfo itemInfo) {
            handleItem(item, itemInfo);
        }

        @Override
        public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, TreeItemInfo itemInfo) {
            handleItem(item, itemInfo);
        }

        public final void handleItem(Object item, TreeItemInfo itemInfo) {
        }
    };


    /**
     * Expansion state is stored in each EventPayload's expanded field, so it is shared with the
     * root items kept in the view model and survives recreation.
     */
    public class TreeAdapter extends TreeListAdapter {


        @Override
        public void setItemExpanded(Object item, boolean isExpanded) {
            if (item != null) {
                ((EventPayload) item).expanded = isExpanded;
            }
        }

        @Override
        public boolean isItemExpanded(Object item) {
            // A null item is treated as expanded so its children are always shown.
            if (item != null) return ((EventPayload) item).expanded;
            else return true;
        }

        @Override
        public boolean isItemExpandable(Object item) {
            // A leaf is an item whose children collection is null or empty.
            Collection<EventPayload> children = ((EventPayload) item).getChildren();
            return (children != null && !children.isEmpty());
        }

        @Override
        public List getSubItems(Object item) {
            // Copies before sorting, so each call returns the children ordered by title without
            // reordering the payload's own collection.
            ArrayList<EventPayload> items = new ArrayList<>(((EventPayload) item).getChildren());
            items.sort(Comparator.comparing(EventPayload::getTitle));
            return items;
        }

        @Override
        public View getItemView(int position, Object item, View convertView, TreeItemInfo itemInfo) {
            View view;
            ItemHolder holder;
            // Rows are recycled: the ItemHolder stored as the view's tag keeps the child views,
            // and item, level and view are rebound on every call.
            if (convertView == null) {
                holder = new ItemHolder();
                view = LayoutInflater.from(ActivityMapsforgeTree.this).inflate(R.layout.data_item, null);
                holder.nameView = view.findViewById(R.id.dataItemName);
                holder.arrowView = view.findViewById(R.id.dataItemArrow);
                holder.levelBeam = view.findViewById(R.id.dataItemLevelBeam);
                holder.checkBox = view.findViewById(R.id.checkBox);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) convertView.getTag();
            }
            // This is the row's position in the flattened list, which the name and arrow clicks
            // pass to the list's proxy click listener.
            holder.level = position;
            holder.view = view;
            holder.item = (EventPayload) item;


            holder.nameView.setText(holder.item.getTitle());

            holder.nameView.setTag(holder);
            holder.nameView.setOnClickListener(this::onItemNameClick);
            holder.arrowView.setTag(holder);
            holder.arrowView.setOnClickListener(this::onArrowClick);
            // The listener is removed before setChecked below, so setting the row's state does not
            // fire onItemCheckChanged and change the selection.
            holder.checkBox.setOnCheckedChangeListener(null);

            // A row counts as selected if it or its direct parent is in the selection.
            boolean parentChecked = viewModel.selectedItems.contains(holder.item.getParent());
            boolean selected = viewModel.selectedItems.contains(item) || parentChecked;
            FlagHolder hasCheck = new FlagHolder();
            FlagHolder hasUncheck = new FlagHolder();
            boolean mixedState = false;

            holder.checkBox.setCycle(R.array.sephiroth_checkbox3_cycleCheckedUncheckedOnly);
            // When the row is not selected, the scan of its subtree picks the state: both selected
            // and unselected items give the mixed state with a three-state cycle, and selected
            // items alone give checked. For example, a parent with child A selected and child B
            // not ends up mixed.
            if (!selected)
                collectCheckState(holder.item, hasCheck, hasUncheck);
            if (hasCheck.value) {
                if (hasUncheck.value) {
                    mixedState = true;
                    holder.checkBox.setCycle(R.array.sephiroth_checkbox3_cycleAll);
                }
                holder.checkBox.setChecked(!mixedState, mixedState);
            } else {
                holder.checkBox.setChecked(selected, false);
            }

            holder.checkBox.setTag(holder);
            holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> onItemCheckChanged(holder, button, isChecked));

            // The arrow is hidden for leaves and in always-expanded mode, where expanding by hand
            // has no effect.
            if (itemInfo.isExpandable() && !viewModel.alwaysExpanded) {
                holder.arrowView.setVisibility(View.VISIBLE);
                final int res = itemInfo.isExpanded()
                        ? R.drawable.botones_open
                        : R.drawable.botones_closed;
                holder.arrowView.setImageResource(res);
            } else {
                holder.arrowView.setVisibility(View.GONE);
            }

            holder.levelBeam.setLevel(itemInfo.getLevel());
            return view;
        }

        // Walks the subtree and records whether it has selected and unselected items, stopping once both are seen
        public final void collectCheckState(EventPayload payload, FlagHolder hasCheck, FlagHolder hasUncheck) {
            // Each child is tested before it is recursed into. The break only leaves the current
            // level, but each outer loop tests the flags again on its next child and stops too.
            Collection<EventPayload> children = payload.getChildren();
            for (EventPayload child : children) {
                if (viewModel.selectedItems.contains(child)) {
                    hasCheck.value = true;
                    if (hasUncheck.value)
                        break;
                } else {
                    hasUncheck.value = true;
                    if (hasCheck.value)
                        break;
                }
                collectCheckState(child, hasCheck, hasUncheck);
            }
        }

        public final void onItemCheckChanged(ItemHolder rowHolder, CompoundButton compoundButton, boolean checked) {
            // The cycle is reset to checked/unchecked so that a click on a row that was mixed
            // settles to a plain state.
            ItemHolder holder = (ItemHolder) compoundButton.getTag();
            rowHolder.checkBox.setCycle(R.array.sephiroth_checkbox3_cycleCheckedUncheckedOnly);

            // Unchecking removes the item, every ancestor and every descendant. For example, with
            // parent P and children A and B all selected, unchecking A leaves only B, and P is
            // then drawn as mixed.
            if (!checked) {
                viewModel.selectedItems.remove(holder.item);
                EventPayload item = holder.item.getParent();

                while (item != null) {
                    viewModel.selectedItems.remove(item);
                    item = item.getParent();
                }

                unselectChildren(holder.item);

            } else if (!viewModel.selectedItems.contains(holder.item)) {
                viewModel.selectedItems.add(holder.item);
                selectChildren(holder.item);
            }

            // The refresh is posted so the list is redrawn after this checkbox callback has
            // returned.
            aplicacion.post(this::refresh);

        }

        public final void unselectChildren(EventPayload target) {
            for (EventPayload p : target.getChildren()) {
                viewModel.selectedItems.remove(p);
                unselectChildren(p);
            }
        }

        /**
         * A child already in the selection is skipped along with its subtree, so the list never
         * holds duplicates.
         */
        public final void selectChildren(EventPayload target) {
            for (EventPayload p : target.getChildren()) {
                if (!viewModel.selectedItems.contains(p)) {
                    viewModel.selectedItems.add(p);
                    selectChildren(p);
                }
            }
        }

        public final void onItemNameClick(View v) {
            ItemHolder holder = (ItemHolder) v.getTag();
            // A leaf's name toggles its checkbox, which fires onItemCheckChanged. A category's
            // name is passed through the list's proxy click listener, as a click on the row would
            // be.
            if (holder.item.getChildren().isEmpty()) {
                aplicacion.post(() -> toggleCheckBox(holder));
            } else listView
                    .getOnProxyItemClickListener()
                    .onItemClick(null, holder.view, holder.level, 0L);
        }

        public final void onArrowClick(View v) {
            ItemHolder holder = (ItemHolder) v.getTag();
            listView
                    .getOnProxyItemClickListener()
                    .onItemClick(null, holder.view, holder.level, 0L);
        }

        /**
         * The row's change listener is attached, so this runs the full selection update and not
         * just a visual toggle.
         */
        public static void toggleCheckBox(ItemHolder holder) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        }

        /**
         * Per-row cache stored as the row view's tag and as the tag of its name, arrow and
         * checkbox views, so click handlers can find the row's item and position.
         */
        public class ItemHolder {
            public EventPayload item;
            public TextView nameView;
            public ImageView arrowView;
            public CheckBox3 checkBox;
            public LevelBeamView levelBeam;
            public View view;
            public int level;
        }
    }

    /**
     * Holds the screen's state across activity recreation. rootItems stays null until the first
     * load; selectedItems keeps selection order, which acceptSearch follows; boundingBox is
     * indexed as described in initViews.
     */
    public static class TreeViewModel extends Attributes2 {
        public String path, searchText;
        public ArrayList<EventPayload> selectedItems = new ArrayList<>();
        public ArrayList<EventPayload> rootItems;
        public boolean inAny, ignore, alwaysExpanded;
        public int maxResults;
        public double[] boundingBox;
    }

}
