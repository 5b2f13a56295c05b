package unnamed;

import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's share formats (ShareFormat), kept in the preferences as text: one format a line,
 * name, package, address template and action separated by tabs. The same text is what exportFile
 * writes and importFile reads. With nothing saved yet, the list holds one "geo:" format that any
 * map app can open.
 */
public final class FormatRegistry {
    public static final String PREF_KEY = "share_intents";
    public static final String FILE_NAME = "intents.txt";
    /** The actions the edit dialog offers, in the order of its spinner. */
    public static final String[] ACTIONS = {"android.intent.action.VIEW", "android.intent.action.SEND", "android.intent.action.EDIT"};

    private FormatRegistry() {
    }

    /** The saved formats, numbered from 0 in list order. */
    public static synchronized List<ShareFormat> loadIntents() {
        String text = PreferenceStore.getPreferences().getString(PREF_KEY, null);
        if (text == null) {
            ArrayList<ShareFormat> list = new ArrayList<>();
            list.add(new ShareFormat(0, "geo", "", "geo:{lat},{lon}?z={zoom}", ACTIONS[0]));
            return list;
        }
        return parse(text);
    }

    public static List<ShareFormat> getFormats() {
        return loadIntents();
    }

    public static synchronized void saveIntents(List intents) {
        SharedPreferences.Editor ed = PreferenceStore.getPreferences().edit();
        ed.putString(PREF_KEY, format(intents));
        ed.apply();
    }

    /** The spinner position of action; 0 when the action is not one of ACTIONS. */
    public static int actionIndex(String action) {
        for (int i = 0; i < ACTIONS.length; i++) {
            if (ACTIONS[i].equals(action)) return i;
        }
        return 0;
    }

    /**
     * Reads formats from a file path or content:// address. replace: the read formats take the
     * place of the saved ones; otherwise they are added after them. An unreadable file changes
     * nothing.
     */
    public static synchronized void importFile(String path, boolean replace) {
        StringBuilder sb = new StringBuilder();
        try (InputStream in = path.startsWith("content://")
                ? Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_LONG, 3);
            return;
        }
        List<ShareFormat> read = parse(sb.toString());
        ArrayList<ShareFormat> list = new ArrayList<>();
        if (!replace) list.addAll(loadIntents());
        list.addAll(read);
        for (int i = 0; i < list.size(); i++) list.get(i).id = i;
        saveIntents(list);
    }

    /** Writes the saved formats to intents.txt in the default folder and tells where. */
    public static synchronized void exportFile() {
        File out = new File(Aplicacion.instance.config.defaultDir, FILE_NAME);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
            w.write(format(loadIntents()));
            Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.file_create) + ":\n" + out.getAbsolutePath(), Toast.LENGTH_LONG);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.error_file_create, Toast.LENGTH_LONG, 3);
        }
    }

    public static String format(List intents) {
        StringBuilder sb = new StringBuilder();
        for (Object o : intents) {
            ShareFormat f = (ShareFormat) o;
            sb.append(clean(f.name)).append('\t').append(clean(f.packageName)).append('\t')
                    .append(clean(f.uri)).append('\t').append(clean(f.action)).append('\n');
        }
        return sb.toString();
    }

    public static List<ShareFormat> parse(String text) {
        ArrayList<ShareFormat> list = new ArrayList<>();
        for (String line : text.split("\n")) {
            String[] p = line.split("\t", -1);
            // A line needs at least a name and an address template.
            if (p.length < 3 || p[0].trim().isEmpty() || p[2].trim().isEmpty()) continue;
            String action = p.length > 3 && !p[3].trim().isEmpty() ? p[3].trim() : ACTIONS[0];
            list.add(new ShareFormat(list.size(), p[0].trim(), p[1].trim(), p[2].trim(), action));
        }
        return list;
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ');
    }
}
