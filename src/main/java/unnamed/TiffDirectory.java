package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * One image file directory (IFD) of a TIFF file: its tags and their values.
 */
public class TiffDirectory {

    public static final int IMAGE_WIDTH = 256;
    public static final int IMAGE_LENGTH = 257;

    private final Map<Integer, double[]> values = new HashMap<>();
    private final Map<Integer, String> texts = new HashMap<>();

    public void put(int tag, double[] v) {
        values.put(tag, v);
    }

    public void putText(int tag, String s) {
        texts.put(tag, s);
    }

    /** The numeric values of the tag, or null. */
    public double[] get(int tag) {
        return values.get(tag);
    }

    public String getText(int tag) {
        return texts.get(tag);
    }

    public Integer getImageWidth() {
        double[] v = values.get(IMAGE_WIDTH);
        return v == null ? 0 : (int) v[0];
    }

    public Integer getImageHeight() {
        double[] v = values.get(IMAGE_LENGTH);
        return v == null ? 0 : (int) v[0];
    }
}
