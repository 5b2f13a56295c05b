package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the NMEA sentences received to a text file, one sentence a line. Write errors close
 * the log quietly.
 */
public class NmeaLogger {
    private BufferedWriter writer;

    public NmeaLogger() {
    }

    /** Opens (creating the folder) the file name in dir; false when it can't be written. */
    public synchronized boolean open(String name, String dir) {
        close();
        try {
            File folder = new File(dir);
            if (!folder.exists()) folder.mkdirs();
            writer = new BufferedWriter(new FileWriter(new File(folder, name), true));
            return true;
        } catch (IOException e) {
            writer = null;
            return false;
        }
    }

    public synchronized void write(String sentence) {
        if (writer == null || sentence == null) return;
        try {
            writer.write(sentence.trim());
            writer.write("\r\n");
        } catch (IOException e) {
            close();
        }
    }

    public synchronized void flush() {
        if (writer == null) return;
        try {
            writer.flush();
        } catch (IOException e) {
            close();
        }
    }

    public synchronized void close() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException ignored) {
        }
        writer = null;
    }
}
