/*
 * Holds three int components, with the second doubling as the single value exposed through
 * getValue and setValue, and writes them out as three bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * rgb color
 */
public class RgbColor extends ValueHolder2 {
    /**
     * A new instance starts as 255, 0, 0, because third takes the int default 0.
     */
    public int first = 255;
    public int second = 0;
    public int third;

    public RgbColor(RgbColor ccc) {
        first = ccc.getFirst();
        second = ccc.getSecond();
        third = ccc.getThird();
    }

    public RgbColor() {
    }

    public int getSecond() {
        return second;
    }

    @Override
    public int getValue() {
        return second;
    }

    @Override
    public void setValue(int value) {
        this.second = value;
    }

    public int getFirst() {
        return first;
    }

    public int getThird() {
        return third;
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so 256 is written as 0; an IOException
     * silently stops the rest, possibly after one or two bytes.
     */
    public void writeTo(OutputStream fos) {
        try {
            fos.write(first);
            fos.write(second);
            fos.write(third);
        } catch (IOException e) {
            // write errors are ignored
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RgbColor)) return false;
        final RgbColor other = (RgbColor) o;
        if (first != other.first) return false;
        if (second != other.second) return false;
        return third == other.third;
    }

    @Override
    public int hashCode() {
        // With the defaults 255, 0, 0 this gives 47+255=302, then 31*302=9362, then
        // 19*9362=177878.
        int result = 47 + Integer.valueOf(first).hashCode();
        result = 31 * result + Integer.valueOf(second).hashCode();
        result = 19 * result + Integer.valueOf(third).hashCode();
        return result;
    }
}
