/*
 * Loads datum definitions from a bundled asset. open must be called before readAll, and close
 * afterwards. readAll skips blank lines, # comments, lines with fewer than six fields and lines
 * whose shifts do not parse as numbers, and returns the rest in file order.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the datum list from the asset datums.txt. One datum a line:
 * name|region|ellipsoid name|dx|dy|dz (shift to WGS84 in metres); lines starting with # are skipped.
 */
public class DatumFileReader {

    public static final String ASSET = "datums.txt";

    private BufferedReader reader;

    public DatumFileReader() {
    }

    public void open() throws IOException {
        reader = new BufferedReader(new InputStreamReader(Aplicacion.instance.getAssets().open(ASSET), "UTF-8"));
    }

    public Datum[] readAll() throws IOException {
        ArrayList<Datum> list = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The pipe is escaped because split takes a regex. Trailing empty fields are dropped,
            // so "A|B|C|1|2|" gives five fields and is skipped. Fields after the sixth are
            // ignored.
            String[] f = line.split("\\|");
            if (f.length < 6) {
                continue;
            }
            try {
                // Only NumberFormatException is caught here, so a bad shift value skips just that
                // line.
                list.add(new Datum(f[0].trim(), f[1].trim(), Ellipsoid.fromName(f[2].trim()),
                        Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()), Double.parseDouble(f[5].trim())));
            } catch (NumberFormatException ignored) {
            }
        }
        return list.toArray(new Datum[0]);
    }

    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            // Setting reader to null makes a second close call do nothing.
            reader = null;
        }
    }
}
