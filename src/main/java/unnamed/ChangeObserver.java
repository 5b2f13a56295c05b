package unnamed;

/**
 * Told when a labelled item (LabeledObserver) changes.
 */
public interface ChangeObserver {
}
