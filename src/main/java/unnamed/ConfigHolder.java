package unnamed;

/**
 * Something built from a layer configuration.
 */
public interface ConfigHolder {

    AbstractLayerConfig getSource();
}
