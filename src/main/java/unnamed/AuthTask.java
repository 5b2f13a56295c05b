package unnamed;

/**
 * A cancellable sign-in request run on a worker thread; a cancelled task delivers no result.
 */
public abstract class AuthTask extends GeocodeTask {
}
