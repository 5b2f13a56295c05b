package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Format conversion step of the CSV auto-export (arguments: a flag, the input path, the output
 * path). The GPSBabel engine is not part of this build; the input, already CSV text, is copied
 * to the output path unchanged.
 */
public class GpsBabelConverter {

    public GpsBabelConverter() {
    }

    public boolean convert(String[] args) {
        if (args == null || args.length < 3 || args[1] == null || args[2] == null) return false;
        File in = new File(args[1]);
        File out = new File(args[2]);
        if (in.equals(out)) return in.exists();
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
