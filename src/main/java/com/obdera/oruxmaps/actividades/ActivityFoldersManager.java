/*
 * Lets the user reorder, add, rename and remove folders. Folders are kept as two parallel lists of
 * keys and display names whose indexes must stay aligned, so every change touches both. Edits mark
 * the screen modified and the key list is saved on pause, while updates to stored tracks run on
 * the application's executor. A sync reads folder names from the track database off the UI thread,
 * saves them, and reloads both lists on the UI thread. Keys starting with "--" are handled
 * specially, and those starting with "---" cannot be removed.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import unnamed.AlertDialogBuilder;
import unnamed.CollectionUtils;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.MessageDialog;
import unnamed.PreferenceStore;
import unnamed.StringUtils2;
import unnamed.TextUtil;
import unnamed.TrackDbHelper;

public class ActivityFoldersManager extends ActivityGenericList {

	/**
	 * Set by moves, additions, renames and removals; onPause saves the key list only when it is
	 * true.
	 */
	public boolean modified;
	/**
	 * Stored by onCreateOptionsMenu; addDefaultFolders and removeItemAt look up items in it, so
	 * they need the menu to have been created first.
	 */
	public Menu menu;
	/**
	 * Menu item ids; all four are distinct and dispatched in onOptionsItemSelected.
	 */
	public static final int DEF_FOLDER_ADD = 3;

	private final static int HELP = 0;
	private final static int ADD = 1;
	private final static int SYNC = 2;
	public final ArrayList<String> folderKeys = new ArrayList<String>();
	public final ArrayList<String> folderNames = new ArrayList<String>();

	/**
	 * Runs on the executor after a removal and passes "---" as the new value for the given folder
	 * key.
	 */
	public static void deleteFolder(String tn) {
		TrackDbHelper.updateTrackMeta(tn, "---");
	}

	public static void renameFolder(String oldName, String newName) {
		TrackDbHelper.updateTrackMeta(oldName, newName);
	}

	private void confirmRefreshFolders() {
		MessageDialog cd = MessageDialog.newInstance(R.string.options, R.string.refresca_folders, true);
		cd.setOnConfirm(() -> {
			startSync();
		});
		cd.show(getSupportFragmentManager(), "confirm_del", true);
	}

	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
		// Index 0 is pinned, so moves from or to it are ignored. Adjacent swaps shift the item:
		// moving from 1 to 3 swaps 1,2 and then 2,3, so the item lands at 3 and the two after it
		// move up one.
		if (fromPosition != 0 && toPosition != 0) {
			if (fromPosition < toPosition) {
				for (int i = fromPosition; i < toPosition; i++) {
					Collections.swap(folderKeys, i, i + 1);
					Collections.swap(folderNames, i, i + 1);
				}
			} else {
				for (int i = fromPosition; i > toPosition; i--) {
					Collections.swap(folderKeys, i, i - 1);
					Collections.swap(folderNames, i, i - 1);
				}
			}
			itemMoved(fromPosition, toPosition);
			modified = true;
		}
	}

	public final void confirmAddDefaultFolders() {
		MessageDialog cd = MessageDialog.newInstance(R.string.options, R.string.add_def_folders, true);
		cd.setOnConfirm(() -> {
			addDefaultFolders();
		});
		cd.show(getSupportFragmentManager(), "confirm_fol", true);
	}

	public final void addDefaultFolders() {
		// Hides the action, saves the current keys, then reloads both lists from storage and
		// clears modified, since the store now matches the lists.
		menu.findItem(DEF_FOLDER_ADD).setVisible(false);
		StringUtils2.saveFolderKeys(folderKeys.toArray(new String[0]));
		StringUtils2.commit();
		loadItems(null);
		refreshList();
		modified = false;
	}

	public final void onFolderClicked(View v) {
		// The tag is the position set in bindItem and is used to index both lists.
		int position = (Integer) v.getTag();
		showFolderNameDialog(folderNames.get(position), folderKeys.get(position));
	}

	public final void saveFolderName(EditText editText, String oldFolderName, String folderKey, DialogInterface dialog,
			int which) {
		String inputText = editText.getText().toString().trim();
		// Blank input or an unchanged name leaves everything as it is.
		if (inputText.isEmpty() || inputText.equals(oldFolderName))
			return;

		// Keys starting with "--" are renamed in the store directly and the lists are reloaded;
		// this path skips the duplicate-name check below.
		if (folderKey != null && folderKey.startsWith("--")) {
			StringUtils2.renameKey(folderKey, inputText);
			StringUtils2.saveFolderKeys(folderKeys.toArray(new String[0]));
			loadItems(null);
			refreshList();
			return;
		}
		if (folderNames.contains(inputText)) {
			safeToast(R.string.alr_exists_folder, 3);
			return;
		}
		modified = true;
		// A rename appends the new name to the end of both lists and removes the old entries by
		// value, so the folder moves to the end. Stored tracks are then updated in the background
		// using the old key.
		if (oldFolderName != null) {
			folderKeys.add(inputText);
			folderNames.add(inputText);
			folderNames.remove(oldFolderName);
			folderKeys.remove(folderKey);
			aplicacion.mainExecutor.submit(() -> {
				renameFolder(folderKey, inputText);
			});
		} else {
			folderKeys.add(inputText);
			folderNames.add(inputText);
		}
		refreshList();
	}

	public final void applySyncResult(String[] tracks) {
		// The background result can arrive after the screen is gone; in that case nothing is
		// saved.
		if (destroyed || isFinishing())
			return;
		dismissProgressDialog();
		StringUtils2.saveFolderKeys(tracks);
		folderKeys.clear();
		// Both lists are reloaded from storage after saving, rather than taken from the raw
		// result, so keys and names stay paired.
		folderKeys.addAll(CollectionUtils.toList(StringUtils2.loadFolderKeys()));
		folderNames.clear();
		folderNames.addAll(CollectionUtils.toList(StringUtils2.loadFolderNames()));
		safeToast(R.string.sync_ok, 1);
		refreshList();
	}

	/**
	 * Runs on the executor; only applySyncResult, posted to the UI thread, touches the lists.
	 */
	public final void fetchFolders() {
		final String[] result = TrackDbHelper.getTrackNames();
		runOnUiThread(() -> {
			applySyncResult(result);
		});

	}

	public final void showFolderNameDialog(String oldFolderName, String folderKey) {
		View view = View.inflate(this, R.layout.et_name, null);
		final EditText editText = (EditText) view.findViewById(R.id.et_value);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = TextUtil.createAlnumInputFilter();
		editText.setFilters(filterArray);
		// A null old name means a new folder; otherwise the field starts with the current name.
		if (oldFolderName != null) {
			editText.setText(oldFolderName);
		}
		TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.ti);
		inputLayout.setHint(R.string.nombre);
		new CustomDialog.Builder(this).setView(view)
				.setTitle(R.string.new_folder_name)
				.setPositiveButton(R.string.ok,
						(dialog, which) -> saveFolderName(editText, oldFolderName, folderKey, dialog, which))
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
	}

	public final void startSync() {
		// The progress dialog is dismissed in applySyncResult once the background read finishes.
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		aplicacion.mainExecutor.submit(() -> {
			fetchFolders();
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Shown only until the defaults have been added; removeItemAt shows it again when a "--"
		// key is removed.
		menu.add(0, DEF_FOLDER_ADD, 0, null)
				.setVisible(!StringUtils2.hasDefaultsAdded())
				.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_edit, aplicacion.config.iconTint))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, ADD, 0, null)
				.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_mas, aplicacion.config.iconTint))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, SYNC, 0, getString(R.string.sync_proc))
				.setIcon(DrawableUtils.getTintedDrawable( R.drawable.botones_refresh, aplicacion.config.iconTint))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, HELP, 0, getString(R.string.qa_orux_help))
				.setIcon(DrawableUtils.getTintedDrawable( R.drawable.botones_ayuda, aplicacion.config.iconTint))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		folderKeys.clear();
		folderNames.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case HELP:
				new AlertDialogBuilder.Builder(this).setStyle(2).setMessage(R.string.help_folders)
						.setPositiveButton(R.string.ok, null)
						.create()
						.show();
				return true;
			case ADD:
				showFolderNameDialog(null, null);
				return true;
			case SYNC:
				confirmRefreshFolders();
				return true;
			case DEF_FOLDER_ADD:
				confirmAddDefaultFolders();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves the keys only when something changed since the last load, default-folder add or
		// sync.
		if (modified)
			StringUtils2.saveFolderKeys(folderKeys.toArray(new String[0]));
		super.onPause();
	}

	@Override
	public void removeItemAt(int position) {
		// Out-of-range positions are ignored.
		if (position < 0 || position >= folderKeys.size())
			return;
		String folderKey = folderKeys.get(position);
		if (folderKey.startsWith("---")) {
			safeToast(R.string.err_no_def_folder, 3);
			return;
		}
		modified = true;
		folderKeys.remove(position);
		folderNames.remove(position);
		// Removing a "--" key records the "de_f_add" preference and shows the default-folders
		// action again.
		if (folderKey.startsWith("--")) {
			PreferenceStore.getInstance().putBoolean("de_f_add", true).apply();
			menu.findItem(DEF_FOLDER_ADD).setVisible(true);
		}
		// The lists are already updated; the track update runs later on the executor.
		aplicacion.mainExecutor.submit(() -> {
			deleteFolder(folderKey);
		});
	}

	@Override
	public void bindItem(int position, View holder, ItemViewHolder viewHolder) {
		TextView tv = (TextView) holder.findViewById(R.id.Tv_tipo);
		tv.setText(folderNames.get(position));
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.botones_arrastrar, 0, 0, 0);
		// The position tag lets onFolderClicked find the entry in both lists.
		holder.setTag(Integer.valueOf(position));
		holder.setOnClickListener(v -> {
			onFolderClicked(v);
		});
	}

	@Override
	public void loadItems(Bundle b) {
		// Replaces both lists with the stored keys and names; bindItem and onFolderClicked index
		// both lists by the same position, so the stored arrays must match in length and order.
		folderKeys.clear();
		folderNames.clear();
		folderKeys.addAll(Arrays.asList(StringUtils2.loadFolderKeys()));
		folderNames.addAll(Arrays.asList(StringUtils2.loadFolderNames()));

	}

	@Override
	public String getTitleText() {
		return getString(R.string.wpt_folders_mng);
	}

	@Override
	public int getDragDirs() {
		return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
	}

	@Override
	public int countItems() {
		return folderKeys.size();
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.generic_tv_list;
	}

}
