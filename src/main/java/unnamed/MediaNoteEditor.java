/*
 * Edits the list of media attached to a note (audio, image, video, form, text and key-value items)
 * shown in a RecyclerView. User actions start the recorder, pickers, camera or form activity with
 * request codes 99, 999, 9999, 22 and 909, and the host activity must pass each result to
 * onActivityResult, which turns it into an item. Picked files are resolved into the media
 * directory via the app's main executor, then appended on the UI thread. The editor and its
 * adapter share one list, so every change is followed by the matching adapter notification.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityForm;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.actividades.VoiceRecorderActivity;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.MediaItem.MediaType;

public class MediaNoteEditor {

    // ─── Adapter ─────────────────────────────────────────────────────────────

    public static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {

        /**
         * Receives the item whose row was clicked; the editor passes openItem here.
         */
        public interface ItemSelectListener {
            void onSelect(MediaItem item);
        }

        /**
         * Same list object the editor mutates, so the editor must notify the adapter after each
         * change; it is raw-typed, hence the casts on read.
         */
        public final List items;
        public final Activity context;
        public final ItemSelectListener listener;

        public ItemAdapter(Activity ctx, List<MediaItem> items,
                           ItemSelectListener listener) {
            context = ctx;
            this.items = items;
            this.listener = listener;
        }

        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = context.getLayoutInflater()
                    .inflate(R.layout.generic_tv_list4, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int pos) {
            bindItem(pos, holder.itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Rows show the item name with its type's icon at the start side; the item is stored as
         * the view's tag so the click handler can recover it without a position lookup.
         */
        public void bindItem(int pos, View v) {
            TextView tv = v.findViewById(R.id.Tv_tipo);
            MediaItem item = (MediaItem) items.get(pos);
            tv.setText(item.getName());
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    item.type.iconRes, 0, 0, 0);
            tv.setTag(item);
            tv.setOnClickListener(this::handleItemClick);
        }

        public void handleItemClick(View v) {
            MediaItem item = (MediaItem) v.getTag();
            // A view without a tag is ignored rather than forwarded.
            if (item != null)
                listener.onSelect(item);
        }

        public static class ItemHolder extends RecyclerView.ViewHolder {
            public ItemHolder(@NonNull View v) {
                super(v);
            }
        }
    }

    // ─── Fields ──────────────────────────────────────────────────────────────

    public final MiSherlockFragmentActivity activity;
    public final ItemAdapter adapter;
    /**
     * Shared with the adapter by reference, so replaceAll refills it in place instead of
     * reassigning it.
     */
    public final List<MediaItem> items = new ArrayList<>();

    // Pending state
    public MediaItem pendingItem;        // form item awaiting a result
    /**
     * Set by takePhoto and cleared when the camera result with code 22 arrives, whatever its
     * outcome.
     */
    public MediaCaptureHelper.MediaRequest photoRequest;  // camera request in flight

    /**
     * Read once from the all_dup_kv preference, default false, when the editor is built; when
     * false, adding a key-value or form item first removes earlier ones with the same key or form.
     */
    public final boolean allowDuplicates;

    // ─── Constructor ─────────────────────────────────────────────────────────

    public MediaNoteEditor(MiSherlockFragmentActivity act) {
        activity = act;
        allowDuplicates = PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName)
                .getBoolean("all_dup_kv", false);

        RecyclerView rv = act.findViewById(R.id.rv);
        // The adapter gets the same items list, and row clicks route to openItem.
        adapter = new ItemAdapter(act, items, this::openItem);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(act));

        act.findViewById(R.id.Bt_cam).setOnClickListener(
                v -> takePhoto(act,v));

        // Swipe-to-delete
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv,
                                        @NonNull RecyclerView.ViewHolder vh,
                                        @NonNull RecyclerView.ViewHolder target) {
                // Dragging is disabled by the drag flags of 0, so moves are never accepted; only
                // left or right swipes act.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int dir) {
                // A swipe only asks for confirmation; the row is already swiped off screen, so No
                // rebinds it through notifyItemChanged to bring it back, and Yes removes the item
                // at the holder's current adapter position.
                new AlertDialog2(vh.itemView.getContext(), 3, false)
                        .setTitle(act.getString(R.string.delete))
                        .setMessage(act.getString(R.string.confirma_borrado))
                        .setCancelVisible(true)
                        .setCancelButton(act.getString(R.string.no),
                                alert -> {
                                    alert.dismissAnimated();
                                    adapter.notifyItemChanged(vh.getBindingAdapterPosition());
                                })
                        .setConfirmButton(act.getString(R.string.yes),
                                alert -> {
                                    alert.dismissAnimated();
                                    removeAt(vh.getBindingAdapterPosition());
                                })
                        .show();
            }
        }).attachToRecyclerView(rv);
    }

    // ─── Activity result handler ──────────────────────────────────────────────

    public void onActivityResult(int requestCode, Intent data, MapOverlayItem loc) {
        // Codes 99, 999 and 9999 come from the audio recorder or browser, the image picker and the
        // video picker; the returned URI is resolved and loaded in the background, and a missing
        // URI adds nothing.
        if (requestCode == 99 || requestCode == 999 || requestCode == 9999) {
            if (data != null && data.getData() != null)
                processInBackground(data.getData(), requestCode, loc);
        } else if (requestCode == 22) {
            // The camera result may carry no intent, so the path is resolved from the request
            // saved by takePhoto together with the returned URI, if any; the request is cleared
            // afterwards either way.
            String path = MediaCaptureHelper.resolveFilePath(photoRequest,
                    data == null ? null : data.getData());
            photoRequest = null;
            if (path != null) {
                // Store coordinates in the file
                if (Aplicacion.instance.config.geotagPhotos && loc != null)
                    ImageTrackReader.writeLocation(path,
                            loc.lat,
                            loc.lon, loc.date.getTime(),
                            Aplicacion.instance.config.geotagOption);
                // Any exception here is swallowed; since the item is added before the scan, a
                // failing scan still leaves it in the list.
                try {

                    MediaItem item = new MediaItem(MediaType.IMAGEN, path, 0);
                    items.add(item);
                    adapter.notifyItemInserted(items.size() - 1);
                    FileUtils.scanFile(
                            new File(path),
                            Aplicacion.instance);

                } catch (Exception ignored) {

                }
            }
        } else if (requestCode == 909) {
            // Code 909 is the form result; without a pending item from openForm there is nothing
            // to update.
            if (data == null || pendingItem == null)
                return;

            // The form returns its saved data in the data extra; when that is absent the pending
            // item stays set and the list is unchanged.
            String fileName = data.getStringExtra("data");
            if (fileName != null) {
                // re-add the item with the data returned by the form
                MediaItem old = pendingItem;
                // The edited form item is removed and appended again, so it moves to the end of
                // the list with its new path, and its fields may then be added as key-value items.
                removeItem(old);

                pendingItem = null;
                old.setPath(fileName);

                items.add(old);
                adapter.notifyItemInserted(items.size() - 1);
                addFormPairs(old);
            }
        }
    }

    // ─── Add item by type ─────────────────────────────────────────────────────

    public void addAudio() {
        // The static pickers are called with a null id, so the orux_id extra they send is null.
        MediaNoteEditor.showAudioSourceDialog(activity, null);
    }

    public void addImage() {
        MediaNoteEditor.pickImage(activity, null);
    }

    public void addVideo() {
        MediaNoteEditor.pickVideo(activity, null);
    }

    // ─── Click handler ───────────────────────────────────────────────────────

    public void openItem(MediaItem item) {
        // Media items load through the item itself, forms open the form activity, text and
        // key-value items open the text dialog, and any other type does nothing.
        MediaType type = item.type;
        if (type == MediaType.AUDIO || type == MediaType.IMAGEN || type == MediaType.VIDEO) {
            item.loadAsync(null,activity);
        } else if (type == MediaType.FORM) {
            openForm(item);
        } else if (type == MediaType.KEY_VALUE || type == MediaType.TEXTO) {
            showTextDialog(item);
        }
    }

    // ─── Text / key-value dialog ──────────────────────────────────────────────

    public void showTextDialog(final MediaItem item) {
        View dlgView = View.inflate(activity, R.layout.dialog_text_ext, null);
        EditText etKey = dlgView.findViewById(R.id.et_key);
        EditText etVal = dlgView.findViewById(R.id.et_val);
        View etKeyW = dlgView.findViewById(R.id.et_key_w);
        RadioButton rbKv  = dlgView.findViewById(R.id.rb_kv);
        // Checking the key-value option shows the key field and unchecking hides it.
        rbKv.setOnCheckedChangeListener(
                (btn, checked) -> toggleVisibility(etKeyW, btn, checked));
        // An empty stored value leaves both fields blank.
        String content = item.getPath();
        if (!content.isEmpty()) {
            if (item.type == MediaType.KEY_VALUE) {
                // Key-value items are stored as key, separator, value, with the same separator
                // string that saveTextEntry, addBundleEntry and addFormPairs write; without a
                // separator the whole text becomes the key and the value stays empty.
                String[] kv = content.split(" \u21a3 ");
                etKey.setText(kv[0]);
                if (kv.length > 1)
                    etVal.setText(kv[1]);
            } else {
                etVal.setText(content);
            }
        }

        // The initial state follows the item's type; setting the radio may fire the listener, and
        // the visibility is also set explicitly so it is right either way.
        rbKv.setChecked(item.type == MediaType.KEY_VALUE);
        etKeyW.setVisibility(item.type != MediaType.KEY_VALUE
                ? View.INVISIBLE : View.VISIBLE);
        // OK hands the widgets and the original item to saveTextEntry, which validates and
        // replaces the item; Cancel leaves the list as is.
        new CustomDialog.Builder(activity)
                .setView(dlgView)
                .setTitle(R.string.text)
                .setPositiveButton(activity.getString(R.string.ok),
                        (d, w) -> saveTextEntry(rbKv, etKey, etVal, item, d, w))
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .create().show();
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    public void replaceAll(List<MediaItem> newItems) {
        // The list is refilled in place because the adapter holds the same object; a full data-set
        // notification follows since every row may differ.
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds one item.
     * If {@code addKvItems} is true, every entry of {@code additionalExtras}
     * is added as a key-value item as well.
     */
    public void addItem(MediaItem item, Bundle additionalExtras,
                        boolean addKvItems) {
        // With duplicates off, adding a key-value item with key a while another item with key a is
        // listed removes the older one first, then the new one is appended at the end.
        if (!allowDuplicates)
            removeDuplicates(item);
        items.add(item);
        adapter.notifyItemInserted(items.size() - 1);
        // Each bundle entry becomes a key-value item through addBundleEntry, which calls back here
        // with no extras, so nesting stops at one level; an entry sharing a key with a listed item
        // replaces it unless duplicates are allowed.
        if (additionalExtras != null && addKvItems)
            additionalExtras.keySet().forEach(
                    k -> addBundleEntry(additionalExtras, k));
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the adapter notifications.
     */
    public List getItems() { return items; }

    // ─── Private helpers ──────────────────────────────────────────────────────

    /**
     * Resolves the picked file off the UI thread, then posts the
     * result back and dismisses the progress dialog.
     */
    public void processInBackground(Uri uri, int requestCode,
                                     MapOverlayItem loc) {
        // The start time lets loadMedia keep the progress dialog visible for at least one second.
        long startTime = System.currentTimeMillis();
        activity.displayProgressDialog(
                activity.getString(R.string.proceso_largo),
                null, false);
        // loadMedia always ends by posting onMediaReady to the UI thread, which dismisses this
        // dialog.
        Aplicacion.instance.mainExecutor.execute(
                () -> loadMedia(uri, requestCode, loc, startTime));
    }

    public void addBundleEntry(Bundle extras, String key) {
        // The value comes from string concatenation, so a null bundle value is written as the text
        // null.
        MediaItem item = new MediaItem(
                MediaType.KEY_VALUE, key + " \u21a3 " + extras.get(key),0);
        addItem(item, null, false);
    }

    public void onMediaReady(MediaItem item) {
        // A null item means nothing could be loaded; the dialog is dismissed either way.
        if (item != null) {
            items.add(item);
            adapter.notifyItemInserted(items.size() - 1);
        }
        activity.dismissProgressDialog();
    }

    public void loadMedia(Uri uri, int requestCode, MapOverlayItem loc,
                           long startTime) {
        // Resolution may copy the file into the media directory; a null path ends the load at once
        // with no item.
        String resolvedPath = resolveFilePath(activity, uri);
        if (resolvedPath == null) {
            activity.runOnUiThread(() -> onMediaReady(null));
            return;
        }
        MediaItem item = null;
        // A path that does not exist on disk, or an unknown request code, leaves the item null, so
        // only the dialog is dismissed.
        if (new File(resolvedPath).exists())
            if (requestCode == 99) {
                item = new MediaItem(MediaType.AUDIO, resolvedPath,0);

            } else if (requestCode == 999) {
                // Picked images are geotagged like camera photos when the option is on and a
                // location is known.
                if (Aplicacion.instance.config.geotagPhotos && loc != null)
                    ImageTrackReader.writeLocation(
                            resolvedPath,
                            loc.lat,
                            loc.lon, loc.date.getTime(),
                            Aplicacion.instance.config.geotagOption);
                item = new MediaItem(MediaType.IMAGEN, resolvedPath,0);

            } else if (requestCode == 9999) {
                item = new MediaItem(MediaType.VIDEO, resolvedPath,0);

            }
        try {
            // Pads the wait so the dialog stays up at least one second: after 300 ms of work this
            // sleeps 700 ms, after 1500 ms it sleeps max(0, -500) = 0.
            Thread.sleep(Math.max(0,1000-(System.currentTimeMillis() - startTime)));
        }
        catch (InterruptedException ignored) {}
        // The lambda needs an effectively final copy of the item.
        MediaItem finalItem = item;
        activity.runOnUiThread(() -> onMediaReady(finalItem));
    }

    public void removeAt(int pos) {
        // The item is removed with remove(Object), which drops the first element equal to it, and
        // the adapter is told about pos.
        MediaItem item = items.get(pos);
        if (item != null) {
            items.remove(item);
            adapter.notifyItemRemoved(pos);
        }
    }

    public void removeItem(MediaItem ntm) {
        // The index is taken before removal because the adapter must be told the position the row
        // had.
        int idx = items.indexOf(ntm);
        if (idx >= 0)   // -1 if not found
        {
            items.remove(ntm);
            adapter.notifyItemRemoved(idx);
        }
    }

    public void saveTextEntry(RadioButton rbKv, EditText etKey,
                               EditText etVal, MediaItem item,
                               DialogInterface dialog, int which) {
        // Both fields are trimmed before the checks, so whitespace-only input counts as empty.
        boolean isKv = rbKv.isChecked();
        String key = etKey.getText().toString().trim();
        String val = etVal.getText().toString().trim();
        if (val.isEmpty()) {
            // A failed check shows a message and reopens the dialog for the original item, so the
            // fields are refilled from the stored item, not from what was typed.
            activity.safeToast( R.string.err_text_not_empty, 3);
            showTextDialog(item);
            return;
        }
        if (isKv && key.isEmpty()) {
            activity.safeToast(R.string.err_key_not_empty, 3);
            showTextDialog(item);
            return;
        }
        // A text item stores only the value; a key-value item stores key, separator and value, so
        // key ele with value 1200 becomes ele, separator, 1200.
        MediaType type = isKv ? MediaType.KEY_VALUE : MediaType.TEXTO;
        String path = isKv ? key + " \u21a3 " + val : val;
        MediaItem newItem = new MediaItem(type, path,0);

        // Replace original item in-place
        int idx = items.indexOf(item);
        // The original row is removed where it was and the new item is appended at the end after
        // duplicates are dropped; if the original is no longer listed, the new item is still
        // added.
        if (idx >= 0) {
            items.remove(idx);
            adapter.notifyItemRemoved(idx);
        }
        if (!allowDuplicates)
            removeDuplicates(newItem);
        items.add(newItem);
        adapter.notifyItemInserted(items.size() - 1);
    }

    public void openForm(MediaItem item) {
        List<IconEntry> forms = FormManager.getFormsAsWptType();
        IconEntry form = null;
        String templateName = null;
        try {
            // The template name is the first line of the item's stored text, trimmed; a failure
            // here leaves it null, which matches no form.
            templateName = item.getPath().split("\n")[0].trim();
        } catch (Exception ignored) {}

        for (IconEntry wi : forms)
            if (wi.name.equals(templateName)) {
                form = wi;
                break;
            }

        // Without a matching template a message is shown and no form is opened, leaving
        // pendingItem unchanged.
        if (form == null) {
            Aplicacion.instance.
                    showMessage(
                            R.string.form_not_found,
                            3);
            return;
        }
        // Remembered so the 909 result can replace this item; the form opens with its definition
        // and the item's current data.
        pendingItem = item;
        Intent act_gis = new Intent(activity, ActivityForm.class);
        act_gis.putExtra("form", form.getDefinition());
        act_gis.putExtra("test", false);
        act_gis.putExtra("data", pendingItem.getPath());
        act_gis.putExtra("title", form.name);
        activity.startActivityForResult(act_gis, 909);
    }

    public void addFormPairs(MediaItem item) {
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName);
        // Runs only when the add_as_kv preference is set.
        if (prefs.getBoolean("add_as_kv", false)) {
            List<? extends Map.Entry> fields =
                    FormPrinter.getPairList(item.getPath());
            List toAdd = new ArrayList<>();
            List toRemove = new ArrayList<>();
            // For each form field, listed key-value items with the same key are collected for
            // removal and a new pair is built; both lists are applied after the loops because
            // changing items while iterating it would throw.
            for (Map.Entry field : fields) {
                for (MediaItem existing : items) {
                    if (existing.type.equals(MediaType.KEY_VALUE)) {
                        String which = ItemKeys.splitKeyValue(existing)[0];
                        if (field.getKey().equals(which))
                            toRemove.add(existing);
                    }
                }
                MediaItem kv = new MediaItem(
                        MediaType.KEY_VALUE,
                        field.getKey() + " \u21a3 " + field.getValue(),0);
                toAdd.add(kv);
            }
            // New pairs are added before old ones are removed; with duplicates off addItem may
            // already have dropped them, and removeItem ignores items no longer listed. The new
            // pairs were not in the scanned list, so they are never in toRemove.
            for (Object e : toAdd)
                addItem((MediaItem) e, null, false);
            for (Object e : toRemove)
                removeItem((MediaItem) e);
        }
    }

    public void removeDuplicates(MediaItem nItem) {
        ArrayList toRemove = new ArrayList<>();
        // Key-value items match on the key part, form items on FormManager.isSameForm, and other
        // types never count as duplicates.
        if (nItem.type == MediaType.KEY_VALUE) {
            String key = ItemKeys.splitKeyValue(nItem)[0];
            for (Object item : items)
                if (((MediaItem) item).type == MediaType.KEY_VALUE
                        && ItemKeys.splitKeyValue((MediaItem) item)[0].equals(key))
                    toRemove.add(item);

        } else if (nItem.type == MediaType.FORM) {
            for (Object item : items)
                if (((MediaItem) item).type == MediaType.FORM)
                    if (FormManager.isSameForm(nItem, (MediaItem) item))
                        toRemove.add(item);
        }
        // Removal happens after the scan so the list is not changed while it is iterated.
        for (Object item : toRemove)
            removeItem((MediaItem) item);
    }

    public static void toggleVisibility(View element, CompoundButton btn,
                                         boolean checked) {
        // INVISIBLE keeps the key field's space in the layout, so the dialog does not resize.
        element.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    // ─── Audio source picker ──────────────────────────────────────────────────

    /**
     * Shows a dialog letting the user choose between recording or picking
     * an audio file. The result is handled by the calling Activity, which
     * must call {@link #onActivityResult} or handle it directly.
     */
    public static void showAudioSourceDialog(Activity act, String id) {
        // Recorder and browser both report with request code 99, so onActivityResult treats their
        // results alike.
        new AlertDialogBuilder.Builder(act)
                .setTitle(R.string.options)
                .setMessage(R.string.sound_source)
                .setPositiveButton(act.getString(R.string.recorder),
                        (d, w) -> startRecorder(act, id, d, w))
                .setNegativeButton(act.getString(R.string.browser),
                        (d, w) -> startAudioBrowser(id, act, d, w))
                .create().show();
    }

    // ── Recorder ──────────────────────────────────────────────────────────────

    public static void startRecorder(Activity act, String id,
                                      DialogInterface d, int w) {
        // The recorder is given the media directory as its save location.
        Intent recorder = new Intent(act, VoiceRecorderActivity.class);
        recorder.putExtra("path", Aplicacion.instance.config.mediaDir);
        recorder.putExtra("orux_id", id);
        try {
            // If starting fails, for example with no matching activity, a no-activity message is
            // shown instead.
            act.startActivityForResult(recorder, 99);
        } catch (Exception ignored) {
            Aplicacion.instance.showMessage(R.string.no_activity, 1);
        }
    }

    // ── Audio file browser ────────────────────────────────────────────────────

    public static void startAudioBrowser(String id, Activity act,
                                          DialogInterface d, int w) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.putExtra("orux_id", id);
        // Only local content is requested.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            act.startActivityForResult(intent, 99);
        } catch (Exception ignored) {
            Aplicacion.instance.showMessage(R.string.no_activity, 1);
        }
    }

    // ─── Image picker ─────────────────────────────────────────────────────────

    /**
     * Opens the image picker. The result is resolved by
     * {@link MediaNoteEditor#onActivityResult} with requestCode 999.
     */
    public static void pickImage(Activity act, String id) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra("orux_id", id);
        try {
            act.startActivityForResult(intent, 999);
        } catch (Exception ignored) {
            Aplicacion.instance.showMessage(R.string.no_activity, 1);
        }
    }

    // ─── Video picker ─────────────────────────────────────────────────────────

    /**
     * Opens the video picker. The result is resolved by
     * {@link MediaNoteEditor#onActivityResult} with requestCode 9999.
     */
    public static void pickVideo(Activity act, String id) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra("orux_id", id);
        try {
            act.startActivityForResult(intent, 9999);
        } catch (Exception ignored) {
            Aplicacion.instance.showMessage(R.string.no_activity, 1);
        }
    }

    // ─── Camera ──────────────────────────────────────────────────────────────

    public void takePhoto(MiSherlockFragmentActivity act,
                           View anchor) {
        // The returned request is kept so the code-22 result can locate the captured file; a new
        // call replaces any earlier request.
        photoRequest = MediaCaptureHelper.startPhotoCapture(act, 22, 0, 0, 0, null);
    }

    // ─── URI → file path ─────────────────────────────────────────────────────

    /**
     * Resolves a content URI to an absolute file path.
     * If the file is not already inside the media directory it is
     * copied there.
     */
    public static String resolveFilePath(Context ctx, Uri uri) {
        // Paths already inside the media directory are returned as they are.
        String path = UriResolver.getPath(ctx, uri);
        if (path == null || !path.startsWith(
                Aplicacion.instance.config.mediaDir)) {
            Aplicacion.instance.showToastMessage(
                    ctx.getString(R.string.trans_file),
                    0, 4);
            // The copy keeps the URI's file name when it can be split, else it is named OM_IMG_
            // followed by the current milliseconds.
            String[] parts = FileUtils.splitFileName(uri);
            String name = parts != null
                    ? parts[0] + parts[1]
                    : "OM_IMG_" + System.currentTimeMillis();
            File dest = new File(
                    Aplicacion.instance.config.mediaDir, name);
            // If the copy fails the original path is returned, which may be null or outside the
            // media directory; loadMedia then checks that the file exists.
            if (SafFileUtils.copyUriToFile(ctx, uri, dest))
                path = dest.getAbsolutePath();
        }
        return path;
    }

}
