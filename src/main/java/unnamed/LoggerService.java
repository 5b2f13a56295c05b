package unnamed;

/**
 * A sensor logger as the map sees it: a {@link ServiceState}, whose kinds and states it shares.
 */
public interface LoggerService extends ServiceState {
}
