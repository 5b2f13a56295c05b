package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A geomagnetic model's coefficients in the WMM.COF layout: a header line starting with the epoch
 * (decimal year), then "n m g h gdot hdot" rows, ended by a line of 9s.
 */
public class CoefficientTable {
    public final double epoch;
    public final List<CoefficientEntry> entries;

    public CoefficientTable(double epoch, List<CoefficientEntry> entries) {
        this.epoch = epoch;
        this.entries = entries;
    }

    public static CoefficientTable parse(String text) {
        String[] lines = text.split("\n");
        double epoch = Double.parseDouble(lines[0].trim().split("\\s+")[0]);
        List<CoefficientEntry> entries = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("9999")) break;
            String[] f = line.split("\\s+");
            entries.add(new CoefficientEntry(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                    Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        }
        return new CoefficientTable(epoch, entries);
    }
}
