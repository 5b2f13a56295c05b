/*
 * Runs the offline map list screen. It rebuilds the map database on a background executor while a
 * progress dialog shows each progress message, then reports load errors or warnings on the main
 * thread. Item menus offer delete, info and sending a map to a watch. Folder rows are enabled or
 * disabled after a confirmation; the database change and commit run in the background, and the
 * list is refreshed on the UI thread. Each step that runs later fetches the activity again and
 * stops if the fragment has lost it.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsbeta.R;

import java.io.File;

public class OfflineMapsFragment extends BaseMapsFragment {

    public OfflineMapsFragment() {
        super("prf_nm_off");
    }

    @Override
    public void createMapDatabase() {
        MiSherlockFragmentActivity mactivity = (MiSherlockFragmentActivity) getActivity();
        if (mactivity == null) {
            return;
        }
        // Register for progress messages
        ProgressMessageListener progresListener = this::updateProgress;

        // The task registers for progress, rebuilds and commits the database, unregisters, closes
        // the dialog, and then hands the result to the main thread.
        GeocodeTask task = new GeocodeTask() {

            @Override
            public void run() {
                // Registering before the rebuild lets every progress message it sends reach
                // updateProgress. The catch below means unregistering still happens when the
                // rebuild throws an Exception.
                Aplicacion.instance.progressNotifier.register(ProgressMessage.TYPE, progresListener);
                LoadStatus.LoadResult lResult = new LoadStatus.LoadResult();
                boolean errGen = false;
                try {
                    // The rebuild fills lResult with the errors and warnings that showLoadResult
                    // reports later.
                    Aplicacion.instance.dataStore.getMapDatabase().rebuild(true, true, lResult);
                    Aplicacion.instance.dataStore.commit();
                } catch (Exception e) {
                    showMessage(R.string.err_mapdbinit, 3);
                    errGen = true;
                }
                Aplicacion.instance.progressNotifier.unregister(ProgressMessage.TYPE, progresListener);
                // The activity is fetched again because the fragment may have been detached during
                // the long rebuild.
                MiSherlockFragmentActivity mactivity2 = (MiSherlockFragmentActivity) getActivity();
                if (mactivity2 == null) {
                    return;
                }
                mactivity2.dismissProgressDialog();
                // A failed rebuild has already shown its own message, so no result is delivered.
                if (errGen) {
                    return;
                }
                // An empty map list only adds a message; the result is still delivered.
                if (Aplicacion.instance.dataStore.getMapDatabase().getMaps().isEmpty()) {
                    showMessage(R.string.no_mapas_db, 3);
                }
                // Delivery moves to the main thread because showLoadResult refreshes views.
                Aplicacion.instance.runOnMainThread(() -> deliverResult(lResult));
            }

            public final void deliverResult(LoadStatus.LoadResult lResult) {
                // The report goes out only while the task's cancelled flag is unset. The dialog's
                // cancel callback reaches this task through cancelTask.
                if (!cancelled) {
                    reportResult(OfflineMapsFragment.this, lResult);
                }
            }

        };
        // The dialog is shown before the task is submitted, so progress updates and
        // dismissProgressDialog find it when they run.
        mactivity.displayProgressDialog(getString(R.string.generando_mapdb), (dialog) -> OfflineMapsFragment.this.cancelTask(task, dialog), false);
        mactivity = (MiSherlockFragmentActivity) getActivity();
        if (mactivity == null) {
            return;
        }
        // Limiting the message to one line keeps long progress texts from resizing the dialog.
        if (mactivity.progressDialog instanceof AlertDialog2) {
            ((AlertDialog2) mactivity.progressDialog).setMessageMaxLines(1);
        }
        Aplicacion.instance.mainExecutor.submit(task);

    }

    @Override
    public void showItemMenu(MapSource ms, int posicion) {
        MiSherlockFragmentActivity mActivity = (MiSherlockFragmentActivity) getActivity();
        if (mActivity == null) {
            return;
        }
        ChoiceDialog2 choice = new ChoiceDialog2();
        DialogInterface.OnClickListener listener = (dialog, opcion) -> onItemOptionSelected(ms, posicion, dialog, opcion);
        // The last option sends the map to a linked watch: offered only when there is one.
        CharSequence[] options = getResources().getTextArray(R.array.entries_onl_select);
        // Removing the last entry leaves indexes 0 to 2 lined up with the cases in
        // onItemOptionSelected.
        if (Aplicacion.instance.config.wearDevices.isEmpty()) {
            options = java.util.Arrays.copyOf(options, options.length - 1);
        }
        choice.show(mActivity, listener, options, getString(R.string.options));
    }

    @Override
    public void showToggleFolderDialog(RecyclerView.ViewHolder holder, TreeNode tn, int position) {
        MiSherlockFragmentActivity mActivity = (MiSherlockFragmentActivity) getActivity();
        if (mActivity == null) {
            return;
        }
        // In this tree an expanded node marks a disabled folder: onFolderEnabled clears the flag
        // and onFolderDisabled sets it. So an expanded node is offered enabling.
        new AlertDialogBuilder.Builder(getContext()).setMessage(tn.isExpanded() ? R.string.enable_folder : R.string.disable_folder).setIconType(3).setPositiveButton(R.string.yes, (dialog, which) -> onToggleConfirmed(tn, holder, position, mActivity, dialog, which)).setNegativeButton(R.string.no, null).create().show();

    }

    public static void reportResult(OfflineMapsFragment frag, LoadStatus.LoadResult lResult) {
        frag.showLoadResult(lResult);

    }


    /**
     * Shows the load problems with createMapDatabase as the retry action.
     */
    public final void retryInit(LoadStatus.LoadResult result) {
        LoadProblemsDialog.show(getActivity(), result, this::createMapDatabase);

    }

    /**
     * Only path is used. It is queued as the "url" of a watch-upload download, and the dialog and
     * selection arguments are ignored.
     */
    public static void startDownload(String path, DialogInterface dialog, int selection) {
        Intent dnService = new Intent();
        dnService.putExtra("url", path);
        dnService.putExtra("tipo", DownloadWorker.DownloadType.WEAR_UP_MAP.code);
        DownloadWorker.enqueueFromIntent(dnService);
    }

    @Override
    public MapDatabase getDatabase() {
        return Aplicacion.instance.dataStore.getMapDatabase();
    }

    /**
     * The dialog has no cancel callback. The submitted task must close it itself, as enableFolder
     * and disableFolder do through their UI-thread follow-ups.
     */
    public final void runInBackground(Runnable task) {
        MiSherlockFragmentActivity mActivity = (MiSherlockFragmentActivity) getActivity();
        if (mActivity == null) {
            return;
        }
        mActivity.displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        Aplicacion.instance.mainExecutor.submit(task);
    }

    public final void showLoadResult(LoadStatus.LoadResult lResult) {
        MiSherlockFragmentActivity mactivity = (MiSherlockFragmentActivity) getActivity();
        if (mactivity == null) {
            return;
        }
        if (!mactivity.isFinishing()) {
            refreshMapList();
            // Errors take precedence and are shown together, each followed by a blank line.
            // Warnings alone open the problems dialog, which offers a rebuild.
            if (!lResult.errors.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                msg.append(getString(R.string.problems_maps));
                for (String err : lResult.errors) {
                    msg.append(err).append("\n\n");
                }
                MessageDialog.newInstance(null, msg.toString(), false, 1).show(mactivity.getSupportFragmentManager(), "creator", true);

            } else if (!lResult.warnings.isEmpty()) {
                retryInit(lResult);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rowView = super.onCreateView(inflater, container, savedInstanceState);
        // In simple list mode the adapter is made read-only.
        if (Aplicacion.instance.config.simpleMapList) {
            adapter.setEditable(false);
        }
        return rowView;
    }

    public final void updateProgress(ProgressMessage msg) {
        MiSherlockFragmentActivity mactivity = (MiSherlockFragmentActivity) getActivity();
        if (mactivity == null) {
            return;
        }
        // Progress text is shown only when the dialog is an AlertDialog2; otherwise the message is
        // dropped.
        if (mactivity.progressDialog instanceof AlertDialog2) {
            ((AlertDialog2) mactivity.progressDialog).setMessage(msg.text);
        }
    }

    public final void cancelTask(GeocodeTask task, DialogInterface dialog) {
        task.cancel();
        showMessage(R.string.mapdbinit, 2);
    }

    public final void onItemOptionSelected(MapSource ms, int posicion, DialogInterface dialog, int opcion) {
        // Option 0 deletes, 1 shows info, and 2 sends the map to the watch after a size check.
        switch (opcion) {
            case 0:
                // Maps reached through a content: URI cannot be deleted here, so a message is
                // shown instead.
                if (ms.getPath() != null && ms.getPath().startsWith("content:")) {
                    Aplicacion.instance.showMessage(R.string.no_del_content, 0, 3);
                    return;
                }
                deleteMap(ms, posicion);
                break;
            case 1:
                showMapInfo(ms);
                break;
            case 2:
                checkMapSize(ms.getPath());
                break;
        }

    }

    /**
     * Runs on the UI thread after the background enable. Clearing the expanded flag marks the
     * folder as enabled.
     */
    public final void onFolderEnabled(MiSherlockFragmentActivity mActivity, TreeNode tn) {
        if (mActivity.isFinishing()) {
            return;
        }
        tn.setExpanded(false);
        mActivity.dismissProgressDialog();
        showMessage(R.string.folder_en, 4);
        adapter.notifyDataSetChanged();
    }

    public final void enableFolder(TreeNode tn, MiSherlockFragmentActivity mActivity) {
        // The last argument is true when the folder lies under the app's private files directory.
        Aplicacion.instance.dataStore.getMapDatabase().enableFolder(tn, true, tn.getPath().startsWith(mActivity.getFilesDir().getAbsolutePath()));
        Aplicacion.instance.dataStore.commit();
        // The follow-up is posted to the UI thread because this method runs on the executor.
        mActivity.runOnUiThread(() -> onFolderEnabled(mActivity, tn));
    }

    public final void onFolderDisabled(MiSherlockFragmentActivity mActivity, TreeNode tn) {
        if (mActivity.isFinishing()) {
            return;
        }
        // Setting visible and expanded marks the node as a disabled folder that is still listed.
        tn.setVisible(true);
        tn.setExpanded(true);
        mActivity.dismissProgressDialog();
        showMessage(R.string.folder_dis, 4);
        adapter.notifyDataSetChanged();
    }

    public final void disableFolder(TreeNode tn, MiSherlockFragmentActivity mActivity) {
        Aplicacion.instance.dataStore.getMapDatabase().disableFolder(tn, true, null, null);
        Aplicacion.instance.dataStore.commit();
        mActivity.runOnUiThread(() -> onFolderDisabled(mActivity, tn));
    }

    public final void onToggleConfirmed(TreeNode tn, RecyclerView.ViewHolder holder, int position, MiSherlockFragmentActivity mActivity, DialogInterface dialog, int which) {
        // An expanded (disabled) folder can be enabled only while its parent is not expanded too;
        // otherwise a message refuses the change.
        if (tn.isExpanded()) {
            if (tn.getParent().isExpanded()) {
                showMessage(R.string.no_activo, 4);
            } else {
                adapter.updateNode(holder, tn, position);
                runInBackground(() -> enableFolder(tn, mActivity)
                );
            }
        } else {
            adapter.updateNode(holder, tn, position);
            runInBackground(() -> disableFolder(tn, mActivity)
            );
        }
    }

    public final void checkMapSize(String path) {
        File map = new File(path);
        // The limit is 100 × 1024 × 1024 = 104,857,600 bytes. A file of 104,857,601 bytes gets the
        // toast. Missing or smaller files go on to the confirmation dialog and then startDownload.
        if (map.exists() && map.length() > 100L * 1024 * 1024) {
            Aplicacion.instance.showToastMessage(getString(R.string.err_size_map, 100), 0, 3);
        } else {
            new AlertDialogBuilder.Builder(getContext()).setMessage(R.string.very_large_proc).setTitle(R.string.warning).setIconType(3).setPositiveButton(R.string.ok, (dialog, which) -> startDownload(path, dialog, which)).create().show();
        }
    }

}
