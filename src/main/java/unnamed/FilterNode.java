package unnamed;

/** A parent node offered to a filter. */
public class FilterNode {
}
