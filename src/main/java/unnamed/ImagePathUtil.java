package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.Arrays;

/**
 * The cursor images the user can choose: the built-in ones first, then the image files of the
 * cursors folder (config.keyText, preference "dir_cursor") in name order. A choice is stored as
 * its index.
 */
public final class ImagePathUtil {

    private ImagePathUtil() {
    }

    private static File[] cursorFiles() {
        String dir = Aplicacion.instance.config.keyText;
        File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.toLowerCase().matches(".*\\.(png|jpg|jpeg|webp|gif)$"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static CharSequence[] withBuiltIn(CharSequence... builtIn) {
        File[] files = cursorFiles();
        CharSequence[] out = new CharSequence[builtIn.length + files.length];
        System.arraycopy(builtIn, 0, out, 0, builtIn.length);
        for (int i = 0; i < files.length; i++) out[builtIn.length + i] = files[i].getName();
        return out;
    }

    /** Map centre icons: the built-in cross, then the folder's images. */
    public static CharSequence[] getCenterIconPaths() {
        return withBuiltIn("+");
    }

    /** GPS cursors: 0 the built-in arrow, 1 the animated one, then the folder's images. */
    public static CharSequence[] getCursorIconPaths() {
        return withBuiltIn("\u25B2", "\u25B2\u25B2");
    }

    /** "0", "1", ... "count - 1". */
    public static CharSequence[] getIndexValues(int count) {
        CharSequence[] values = new CharSequence[count];
        for (int i = 0; i < count; i++) values[i] = String.valueOf(i);
        return values;
    }

    /** The image file of cursor choice mode (2 and up), or null for a built-in or missing one. */
    public static String getCursorPath(int mode) {
        File[] files = cursorFiles();
        int i = mode - 2;
        return i >= 0 && i < files.length ? files[i].getAbsolutePath() : null;
    }
}
