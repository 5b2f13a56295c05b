/*
 * Shows the user's custom forms as a list, lets the user create, edit or delete them, and writes
 * the list to customforms.txt in the user directory. loadItems fills forms from FormManager and
 * sets nextFormId to one more than the highest id found. Tapping a row stores its position in
 * selectedIndex and offers edit or delete. Editing or creating starts ActivityFormBuilder with
 * request code 999, and onActivityResult swaps in or appends the returned form. The modified flag
 * decides whether onPause saves; the toolbar home button saves on a background executor and then
 * finishes.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDialog2;
import unnamed.ChoiceDialog2;
import unnamed.DrawableUtils;
import unnamed.FormLoader;
import unnamed.IconEntry;
import unnamed.MessageDialog;

public class ActivityFormListManager extends ActivityGenericList {

    /**
     * Backs the adapter, so a row position is an index into this list; saveForms writes the
     * entries in this order.
     */
    public final ArrayList<IconEntry> forms = new ArrayList<>();
    public boolean modified;
    /**
     * formId, formType and editMode are written in onSaveInstanceState and read back in loadItems
     * under the keys "id", "tipo" and "edit".
     */
    public int formId;
    public String formType;
    public boolean editMode;
    /**
     * This is not saved with the instance state; loadItems works it out again from the loaded
     * forms each time the activity is created.
     */
    public int nextFormId;
    /**
     * The value -1 means no row is selected, so a result from the form builder is appended instead
     * of replacing a row.
     */
    public int selectedIndex = -1;

    private void saveInBackground() {
        // The progress dialog cannot be cancelled (false) while the file is written off the UI
        // thread.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.mainExecutor.execute(
                this::saveFormsAndFinish);
    }

    private void saveFormsAndFinish() {
        saveForms();
        // Dismissing the dialog and finishing must run on the UI thread, so they are posted back
        // from the executor.
        runOnUiThread(() -> {
            dismissProgressDialog();
            finish();
        });
    }

    private void onFormClicked(View view) {
        // bindItem put the row's adapter position in the tag.
        selectedIndex = (int) view.getTag();
        showFormDialog(98);
    }

    /*------------------
        Dialogs

    -------------------*/
    private static void dismissDialog(AlertDialog2 dialog) {
        dialog.dismissAnimated();
    }

    /**
     * which is the index of the option chosen in the dialog: 0 is edit and 1 is delete, which asks
     * for confirmation first.
     */
    private void onOptionChosen(IconEntry iconEntry, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // This is set before the builder returns, so onPause saves even if the edit is
                // cancelled.
                modified = true;
                openFormBuilder(iconEntry);
                break;
            case 1:
                showFormDialog(99);
                break;
        }
    }

    private void deleteSelectedForm(AlertDialog2 dialog) {
        dialog.dismissAnimated();
        // The bounds check guards against a selectedIndex that no longer matches the list.
        if (selectedIndex >= 0 && selectedIndex < forms.size()) {
            modified = true;
            forms.remove(selectedIndex);
            refreshList();
        }
    }

    /**
     * 98 is the options chooser for the selected row and 99 is the delete confirmation.
     */
    private void showFormDialog(int dialog) {
        switch (dialog) {
            case 98: {
                final IconEntry iconEntry = forms.get(selectedIndex);
                String[] options = {getString(R.string.edit_form), getString(R.string.delete)};
                new ChoiceDialog2().show(this, (dialog1, which) -> onOptionChosen(iconEntry, dialog1, which),
                        options, getString(R.string.options));
                break;
            }
            case 99: {
                new AlertDialog2(this, 3, false).setTitle(getString(R.string.delete))
                        .setMessage(getString(R.string.confirma_borrado))
                        .setCancelVisible(true)
                        .setCancelButton(getString(R.string.no), ActivityFormListManager::dismissDialog)
                        .setConfirmButton(getString(R.string.yes), this::deleteSelectedForm)
                        .show();
                break;
            }
        }
    }

    /**
     * A null entry starts a new form with an empty type; request code 999 is checked in
     * onActivityResult.
     */
    public final void openFormBuilder(IconEntry iconEntry) {
        Intent intent = new Intent(this, ActivityFormBuilder.class);
        if (iconEntry != null) {
            intent.putExtra("tipoWpt", iconEntry.typeName);
            intent.putExtra("form", iconEntry.getForm());
        } else {
            intent.putExtra("tipoWpt", "");
        }
        startActivityForResult(intent, 999);
    }

    private void showHelp() {
        MessageDialog.newInstance(R.string.qa_orux_help, R.string.info_forms, false).showDialog(getSupportFragmentManager(), "creator", true);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.form_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.generic_tv_list;
    }

    @Override
    public int countItems() {
        return forms.size();
    }

    @Override
    public void bindItem(int position, View itemView, ItemViewHolder viewHolder) {
        final IconEntry iconEntry = forms.get(position);
        TextView tvDesc = itemView.findViewById(R.id.Tv_tipo);
        tvDesc.setText(iconEntry.typeName);
        itemView.setTag(position);
        itemView.setOnClickListener(itemClickListener);
    }

    public final View.OnClickListener itemClickListener = this::onFormClicked;

    @Override
    public void loadItems(Bundle savedInstanceState) {
        List<IconEntry> formsAsWptType = FormManager.getFormsAsWptType();
        for (IconEntry iconEntry : formsAsWptType) {
            forms.add(iconEntry);
            // Example: loaded ids 3 and 7 give nextFormId 8.
            if (iconEntry.id >= nextFormId) nextFormId = iconEntry.id + 1;
        }
        if (savedInstanceState != null) {
            formId = savedInstanceState.getInt("id");
            editMode = savedInstanceState.getBoolean("edit");
            formType = savedInstanceState.getString("tipo");
            selectedIndex = savedInstanceState.getInt("selectedIndex", -1);
        }
    }

    /**
     * Only the list is changed here; the swipe path calls itemRemoved afterwards and
     * onActivityResult calls refreshList.
     */
    @Override
    public void removeItemAt(int position) {
        if (position >= 0 && position < forms.size()) {
            modified = true;
            forms.remove(position);
        }
    }

    public final void saveForms() {
        FormLoader formLoader = new FormLoader();
        // The file name is added straight onto userDir, so the path is only right when userDir
        // ends with a separator.
        File configFile = new File(Aplicacion.instance.config.userDir + "customforms.txt");
        formLoader.write(configFile, forms);
        FormManager.reset();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 999 && resultCode == Activity.RESULT_OK && intent != null) {
            String formBuilder = intent.getStringExtra("form");
            // A returned form of three characters or fewer is ignored and nothing changes.
            if (formBuilder != null && formBuilder.length() > 3) {
                String tipoWpt = intent.getStringExtra("tipoWpt");
                // An edit removes the old entry and appends a new one with a new id, so the edited
                // form moves to the end: editing A in [A,B,C] gives [B,C,A'].
                if (selectedIndex >= 0) removeItemAt(selectedIndex);
                IconEntry iconEntry = new IconEntry(nextFormId++, 0, tipoWpt, null, null, 0.5f, 0.5f);
                forms.add(iconEntry);
                iconEntry.setForm(formBuilder);
                modified = true;
                refreshList();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so in this class the screen closes through the home button in
            // onOptionsItemSelected.
            return true;// back key is ignored
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Saves on the UI thread, and only when something changed.
        if (modified) saveForms();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Home is handled here without calling super, so the form list is saved before the screen
        // finishes.
        if (itemId == android.R.id.home) saveInBackground();
        else if (itemId == R.id.menu_new_tipo) {
            // Clearing the selection makes the builder's result append a new form.
            selectedIndex = -1;
            openFormBuilder(null);
        }
        else if (itemId == R.id.menu_help) showHelp();
        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.menu_help, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda, aplicacion.config.iconTint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.menu_new_tipo, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_mas, aplicacion.config.iconTint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in loadItems.
        outState.putString("tipo", formType);
        outState.putBoolean("edit", editMode);
        outState.putInt("id", formId);
        outState.putInt("selectedIndex", selectedIndex);
    }
}
