package unnamed;

/**
 * Settings for building a DataSource (DataSourceFactory.create); nothing is read from it yet.
 */
public class Options2 {
}
