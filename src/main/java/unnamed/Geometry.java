package unnamed;

/** A geometry value of the filter expressions (a shape such as a rectangle). */
public interface Geometry {
}
