/*
 * A composite key made of a kind byte, a list of Attribute items, a jagged Geometry2 grid and an
 * optional header. It gives a total order for sorted collections, plus equals and hashCode for
 * hashed ones. The ordering checks cheap fields and sizes first. It walks the elements only when
 * all of those are equal.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ElementKey implements Comparable {
    public final byte kind;
    public final List items;
    public final Geometry2[][] cells;
    public final Geometry2 header;

    public ElementKey(byte kind, List items,
                      Geometry2[][] cells, Geometry2 header) {
        this.kind = kind;
        this.items = items;
        this.cells = cells;
        this.header = header;
    }

    /**
     * Orders by kind, then row count of cells, then item count, then header, then the items
     * pairwise, then each cell row by its length and then its elements. A present header sorts
     * before an absent one, and a null other sorts after this. Because counts are compared first,
     * the loops only index both sides when the sizes match.
     */
    public int compareKey(ElementKey other) {
        if (this == other) {
            return 0;
        } else if (other == null) {
            return -1;
        }
        int n = Byte.compare(kind, other.kind);
        if (n != 0) {
            return n;
        }
        n = Integer.compare(cells.length, other.cells.length);
        if (n != 0) {
            return n;
        }
        n = Integer.compare(items.size(), other.items.size());
        if (n != 0) {
            return n;
        }
        if (header != null && other.header != null) {
            n = header.compareTo(other.header);
            if (n != 0) {
                return n;
            }
        } else if (header != null) {
            return -1;
        } else if (other.header != null) {
            return 1;
        }
        // The sizes are equal at this point, so other.items.get(i) is in range. Each element must
        // be an Attribute, or the cast throws.
        for (int i = 0; i < items.size(); i++) {
            n = ((Attribute) items.get(i)).compareTo(
                    (Attribute) other.items.get(i));
            if (n != 0) {
                return n;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            Geometry2[] ga = cells[i];
            Geometry2[] ga2 = other.cells[i];
            n = Integer.compare(ga.length, ga2.length);
            if (n != 0) {
                return n;
            }
            for (int j = 0; j < cells[i].length; j++) {
                n = cells[i][j].compareTo(other.cells[i][j]);
                if (n != 0) {
                    return n;
                }
            }
        }
        // This line is reached only when every comparison gave 0, so n is 0 here.
        return n;
    }

    @Override
    public int compareTo(Object other) {
        // An argument that is not an ElementKey makes the cast throw ClassCastException.
        return compareKey((ElementKey) other);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ElementKey)) {
            return false;
        }
        ElementKey that = (ElementKey) other;
        // deepEquals compares the nested Geometry2 rows element by element, while items uses
        // List.equals.
        return this.kind == that.kind
                && Objects.equals(this.header, that.header)
                && Objects.deepEquals(this.cells, that.cells)
                && Objects.equals(this.items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(header,
                Arrays.deepHashCode(cells), kind, items);
    }
}
