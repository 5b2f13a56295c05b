package unnamed;

/**
 * Implemented by objects that can vend a {@link StateRegistry}.
 */
public interface StateRegistryHolder extends StateOwner {

    /**
     * @return the {@link StateRegistry} where saved state of this object is read and written.
     */
    StateRegistry getSavedStateRegistry();
}
