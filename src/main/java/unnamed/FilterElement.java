package unnamed;

/** An element offered to a filter. */
public class FilterElement {
}
