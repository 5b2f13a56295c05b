package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the files of custom forms (customforms.txt) and custom waypoint types
 * (customwpts.txt). Both use the MarkerTypes line format: tab-separated id, name, description,
 * image path, vertical anchor, horizontal anchor and form, with the form's line breaks written
 * as "\n".
 */
public class FormLoader {

    public FormLoader() {
    }

    /**
     * The forms of the file, as kind 0 entries. A missing or unreadable file gives the entries read
     * so far; malformed lines are skipped.
     */
    public ArrayList<IconEntry> load(File file) {
        ArrayList<IconEntry> list = new ArrayList<>();
        if (!file.exists()) return list;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 6) continue;
                try {
                    IconEntry entry = new IconEntry(Integer.parseInt(f[0]), 0, f[1], f[2].isEmpty() ? null : f[2],
                            f[3].isEmpty() ? null : f[3], Float.parseFloat(f[4]), Float.parseFloat(f[5]));
                    if (f.length > 6 && !f[6].isEmpty()) {
                        entry.setForm(f[6].replace("\\n", "\n"));
                    }
                    list.add(entry);
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            // keep what was read
        }
        return list;
    }

    /**
     * Writes the forms, replacing the file. Returns false when the file could not be written.
     */
    public boolean write(File file, List<IconEntry> entries) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (Writer writer = new FileWriter(file)) {
            for (IconEntry e : entries) {
                writer.write(e.id + "\t" + clean(e.name) + "\t" + clean(e.description) + "\t" + clean(e.imagePath)
                        + "\t" + e.verticalAnchor + "\t" + e.horizontalAnchor + "\t"
                        + (e.getForm() == null ? "" : clean(e.getForm().replace("\n", "\\n"))) + "\n");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the user's waypoint types, replacing the file.
     */
    public boolean saveTypes(File file, List<IconEntry> types) {
        return write(file, types);
    }

    /** Tabs and line breaks would break the line format, so they become spaces. */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }
}
