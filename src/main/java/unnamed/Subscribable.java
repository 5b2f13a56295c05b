package unnamed;

/**
 * Keeps PanelEvent listeners that can be added and removed later.
 */
public interface Subscribable {
    /**
     * Add a listener
     * @param listener the listener
     */
    void addListener(PanelEvent listener);

    /**
     * Remove a listener
     * @param listener the listener
     */
    void removeListener(PanelEvent listener);
}
