package unnamed;

/** The order in which image requests are started. */
public enum LoadPriority {
}
