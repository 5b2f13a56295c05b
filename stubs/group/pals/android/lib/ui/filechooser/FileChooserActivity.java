package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for android-filechooser's FileChooserActivity: browses folders from "rootpath" and
 * returns the chosen file or folder as "results" (an ArrayList of LocalFile) with RESULT_OK.
 * The filter mode extra (_FilterMode) picks files only (default) or folders only;
 * "regexFilenameFilter" limits the files shown.
 */
public class FileChooserActivity extends Activity {

    public static final String _FilterMode = "filterMode";
    public static final String _Rootpath = "rootpath";
    public static final String _Results = "results";
    public static final String _RegexFilenameFilter = "regexFilenameFilter";

    private File current;
    private boolean directoriesOnly;
    private String regex;
    private ArrayAdapter<String> adapter;
    private File[] entries = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Serializable mode = intent.getSerializableExtra(_FilterMode);
        // Only a mode whose name starts with "Directories" turns on folder mode here. So
        // FilesAndDirectories and AnyDirectories act as files-only, whereas in the library
        // FilesAndDirectories lets either kind be picked.
        directoriesOnly = mode != null && mode.toString().startsWith("Directories");
        regex = intent.getStringExtra(_RegexFilenameFilter);
        Object root = intent.getParcelableExtra(_Rootpath);
        current = root instanceof File ? (File) root : Environment.getExternalStorageDirectory();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (directoriesOnly) {
            Button choose = new Button(this);
            choose.setText(android.R.string.ok);
            choose.setOnClickListener(v -> deliver(current));
            layout.addView(choose);
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onPick(position));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        show(current);
    }

    private void show(File dir) {
        current = dir;
        setTitle(dir.getAbsolutePath());
        File[] files = dir.listFiles(f -> !f.isHidden() && (f.isDirectory()
                || !directoriesOnly && (regex == null || f.getName().matches(regex))));
        if (files == null) files = new File[0];
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        File parent = dir.getParentFile();
        ArrayList<File> rows = new ArrayList<>();
        if (parent != null) rows.add(parent);
        rows.addAll(Arrays.asList(files));
        entries = rows.toArray(new File[0]);
        adapter.clear();
        for (File f : entries) {
            adapter.add(f.equals(parent) ? ".." : f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        adapter.notifyDataSetChanged();
    }

    private void onPick(int position) {
        File f = entries[position];
        if (f.isDirectory()) {
            show(f);
        } else {
            deliver(f);
        }
    }

    private void deliver(File f) {
        ArrayList<LocalFile> results = new ArrayList<>();
        results.add(new LocalFile(f));
        // The result list always holds exactly one entry in this stub, even where the library's
        // multiple-selection option would allow several.
        setResult(RESULT_OK, new Intent().putExtra(_Results, results));
        finish();
    }
}
