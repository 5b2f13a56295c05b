/*
 * Manages the list of share-intent entries (ShareFormat) kept by FormatRegistry, on top of
 * ActivityGenericList's draggable list: users can add, edit, reorder, delete, import and export
 * them. Items are loaded into the intents list and rows are bound from it. Each change sets
 * dataChanged, and onPause or the export action then saves the list back through FormatRegistry.
 * Tapping a row opens an options dialog that leads to an edit dialog or a delete confirmation.
 * Import picks a .txt file, runs FormatRegistry.importFile on the worker executor, and then
 * reloads the list on the UI thread.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AlertDialog2;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.MessageDialog;
import unnamed.ChoiceDialog2;
import unnamed.FileUtils;
import unnamed.ShareFormat;
import unnamed.FormatRegistry;

public class ActivityIntentsManager extends ActivityGenericList {

    /**
     * Raw list of ShareFormat entries whose order is the display order.
     */
    public final ArrayList intents = new ArrayList();
    /**
     * Set by any edit, move or removal; it is never reset here, so every later pause saves again.
     */
    public boolean dataChanged;
    /**
     * Position of the tapped row, used afterwards by the edit and delete dialogs.
     */
    public int selectedIndex;

    public final View.OnClickListener rowClickListener = v -> onRowClicked(v);

    /**
     * The row's tag is the ShareFormat object itself, so its index is found by identity; the
     * options dialog opens only if it is still in the list.
     */
    private void onRowClicked(View v) {
        ShareFormat item = (ShareFormat) v.getTag();
        for (int i = 0; i < intents.size(); i++) {
            if (item == intents.get(i)) {
                selectedIndex = i;
                showOptionsDialog(88);
                break;
            }
        }
    }



    /**
     * Choice 0 edits the entry and choice 1 asks to confirm deletion. dataChanged is set for edit
     * before the dialog is even accepted.
     */
    private void onOptionSelected(DialogInterface dialogInterface, int which) {
        switch (which) {
            case 0:
                dataChanged = true;
                editIntent(selectedIndex);
                break;
            case 1:
                showOptionsDialog(99);
                break;
        }
    }

    // 88: options of the selected intent, 99: confirm deletion
    private void showOptionsDialog(int which) {
        if (which == 88) {
            // Delete is offered only when there is more than one entry, so this dialog can never
            // empty the list.
            String[] options = new String[(intents.size() > 1) ? 2:1];
            options[0] = getString(R.string.edit_intent);
            if (intents.size() > 1) {
                options[1] = getString(R.string.delete);
            }
            new ChoiceDialog2().showChoices(this, (d, w) -> onOptionSelected(d, w), options, getString(R.string.options));
        } else if (which == 99) {
            final String lbDelete = getString(R.string.delete);
            final String lbSure = getString(R.string.confirma_borrado);
            new AlertDialog2(this, 3, false)
                    .setTitle(lbDelete)
                    .setMessage(lbSure)
                    .setCancelVisible(true)
                    .setCancelButton(getString(R.string.no), AlertDialog2::dismissAnimated)
                    .setConfirmButton(getString(R.string.yes), dialog -> deleteSelected(dialog))
                    .show();
        }
    }

    /**
     * Dismisses the dialog and removes the entry only if the stored index is still inside the
     * list.
     */
    public final void deleteSelected(AlertDialog2 state) {
        state.dismissAnimated();
        if (selectedIndex < intents.size()) {
            dataChanged = true;
            intents.remove(selectedIndex);
            refreshList();
        }
    }

    @Override
    public void loadItems(Bundle args) {
        // Appends to whatever the list already holds, without clearing it.
        intents.addAll(FormatRegistry.loadIntents());
    }

    @Override
    public int getDragDirs() {
        return 3;
    }

    @Override
    public void onItemMoved(int origen, int dest) {
        if (origen < dest) {
            for (int i = origen; i < dest; i++) {
                swapIds(i, i + 1);
                Collections.swap(intents, i, i + 1);
            }
        } else {
            for (int i = origen; i > dest; i--) {
                swapIds(i, i - 1);
                Collections.swap(intents, i, i - 1);
            }
        }
        itemMoved(origen, dest);
        dataChanged = true;
    }

    @Override
    public void removeItemAt(int i) {
        // Indexes outside the list are ignored.
        if (i >= 0 && i < intents.size()) {
            dataChanged = true;
            intents.remove(i);
        }
    }

    @Override
    public String getTitleText() {
        return getString(R.string.intents_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_dragable;
    }

    @Override
    public int countItems() {
        return intents.size();
    }

    @Override
    public void bindItem(int position, View layout, ItemViewHolder holder) {
        // Each row's tag is its ShareFormat entry, which onRowClicked matches by identity; the
        // visibility checkbox is hidden.
        ShareFormat item = (ShareFormat) intents.get(position);
        final TextView lb1 = layout.findViewById(R.id.text);
        final TextView lb2 = layout.findViewById(R.id.desc);
        layout.findViewById(R.id.cb_visible).setVisibility(View.GONE);
        ShareFormat intent = (ShareFormat) intents.get(position);
        lb1.setText(intent.name);
        lb2.setText(intent.uri);
        layout.setTag(item);
        layout.setOnClickListener(rowClickListener);
    }

    /**
     * Exchanges only the id fields of two entries and leaves their positions alone.
     */
    public final void swapIds(int a, int b) {
        ShareFormat ent = (ShareFormat) intents.get(a);
        ShareFormat ent2 = (ShareFormat) intents.get(b);
        int ida = ent.id;
        ent.id = ent2.id;
        ent2.id = ida;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        intents.clear();
    }

    @Override
    public void onPause() {
        // Saves only if something changed, before the base class pauses.
        if (dataChanged) FormatRegistry.saveIntents(intents);
        super.onPause();
    }

    public final void pickImportFile() {
        // Uses request code 11, which onActivityResult checks for; the pattern accepts names
        // ending in .txt in any letter case.
        FileUtils.pickFile(this,
                aplicacion.config.defaultDir,
                11,
                "(?si).*\\.(txt)$",
                false);
    }

    public final void onFilesPicked(List paths, List uris, List others) {
        // A non-null path list takes precedence over URIs, and only the first picked item is
        // imported.
        if (paths != null) {
            if (paths.isEmpty()) return;
            Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
            importFromUri((String) paths.get(0));
        } else if (!uris.isEmpty()) {
            Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
            Uri uri = (Uri) uris.get(0);
            importFromUri(uri.toString());
        }
    }

    public final void importFromUri(String path) {
        // check file type in uri
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            String[] info = FileUtils.getNameAndExtension(uri);
            if (info != null && info[1] != null && !info[1].equalsIgnoreCase(".txt")) {
                aplicacion.showToastMessage(getString(R.string.err_file_type, ".txt"), 0, 3);
                return;
            }
        }
        displayProgressDialog(getString(R.string.proceso_largo),null,false);
        // Reading runs on the worker executor; readIntentsFile posts back to the UI thread when it
        // is done.
        aplicacion.getWorkerExecutor().execute(() -> readIntentsFile(path));
    }

    // main thread
    public final void refreshList2() {
        // Replaces the list with what the registry holds after the import, without setting
        // dataChanged.
        if (!destroyed && !isFinishing()) {
            dismissProgressDialog();
            intents.clear();
            intents.addAll(FormatRegistry.loadIntents());
            refreshList();
        }
    }

    // secondary thread
    public final void readIntentsFile(String path) {
        FormatRegistry.importFile(path, true);
        // The UI refresh is posted only if the activity is still alive at that point.
        if (!destroyed && !isFinishing()) runOnUiThread(this::refreshList2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            FileUtils.processPickResult(data, (paths, uris, others) -> onFilesPicked(paths, uris, others));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu ids: 2 help, 3 export, 4 import, 1 add; all are handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 2, Menu.NONE, null)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda, aplicacion.config.iconTint))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, 3, Menu.NONE, null)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_bar_guardar_xhdpi, aplicacion.config.iconTint))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, 4, Menu.NONE, null)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_restore_m, aplicacion.config.iconTint))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        //Se agrega el boton mas como una opcion mas en el toolbar
        menu.add(Menu.NONE, 1, Menu.NONE, null)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_mas, aplicacion.config.iconTint))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case 1:
                editIntent(-1);
                break;
            case 2:
                MessageDialog dialog = MessageDialog.newInstance(R.string.qa_orux_help, R.string.info_int, false);
                dialog.showDialog(getSupportFragmentManager(), "info", true);
                break;
            case 3:
                dialog = MessageDialog.newInstance(R.string.options, R.string.save_file, true);
                // Pending changes are saved first so that the export includes them.
                dialog.setOnOk(() -> { if (dataChanged) FormatRegistry.saveIntents(intents); FormatRegistry.exportFile(); });
                dialog.showDialog(getSupportFragmentManager(), "info", true);
                break;
            case 4:
                dialog = MessageDialog.newInstance(R.string.options, R.string.import_file, true);
                dialog.setOnOk(() -> pickImportFile());
                dialog.showDialog(getSupportFragmentManager(), "info", true);
                break;
        }
        // Returns false for the handled custom ids; only home returns true.
        return false;
    }

    public final void editIntent(final int order) {
        // An order of -1 opens an empty dialog for a new entry; otherwise the fields are filled
        // from the entry at that position.
        ShareFormat ent = (order >= 0) ? (ShareFormat) intents.get(order) : null;
        final View dialogView = View.inflate(this, R.layout.edit_intent, null);
        if (ent != null) {
            ((EditText) dialogView.findViewById(R.id.et_name)).setText(ent.name);
            ((EditText) dialogView.findViewById(R.id.et_pckg)).setText(ent.packageName);
            ((EditText) dialogView.findViewById(R.id.et_uri)).setText(ent.uri);
            ((Spinner) dialogView.findViewById(R.id.sp)).setSelection(FormatRegistry.actionIndex(ent.action));
        }

        new CustomDialog.Builder(this)
                .view(dialogView)
                .positive(R.string.aceptar, (d, w) -> saveIntentFromDialog(ent, order, dialogView, d, w))
                .title( R.string.new_intent)
                .negative(R.string.cancel, null)
                .build()
                .display();
    }

    public final void saveIntentFromDialog(ShareFormat ent, int order, View dialogView, DialogInterface d, int w) {
        // Edits keep their position as the id, and a new entry gets the current list size; with 3
        // entries the new id is 3.
        int id = (ent != null) ? order : intents.size();
        String name = ((EditText) dialogView.findViewById(R.id.et_name)).getText().toString().trim();
        String pckg = ((EditText) dialogView.findViewById(R.id.et_pckg)).getText().toString().trim();
        String url = ((EditText) dialogView.findViewById(R.id.et_uri)).getText().toString().trim();
        String action = ((Spinner) dialogView.findViewById(R.id.sp)).getSelectedItem().toString();
        // An empty name or URI is rejected with a toast and nothing changes; the package may be
        // empty.
        if (name.isEmpty() || url.isEmpty()) {
            safeToast(R.string.err_null);
        } else {
            ShareFormat newIntent;
            dataChanged = true;
            // The spinner label is turned into a full action name: ACTION_SEND becomes
            // android.intent.action.SEND.
            action = action.replace("ACTION_", "android.intent.action.");
            newIntent = new ShareFormat(id, name, pckg, url, action);
            // An edit replaces the entry at its position with a new object, while a new entry is
            // appended at the end.
            if (ent != null) {
                intents.set(order, newIntent);
            } else {
                intents.add(newIntent);
            }
            refreshList();
        }
    }
}
