package unnamed;

/**
 * Main dispatcher, which may also offer an immediate variant.
 */
public abstract class MainDispatcher extends BaseDispatcher {

    public abstract MainDispatcher getImmediate();

    public final String getName() {
        MainDispatcher invokeImmediately = DispatcherRegistry.getMain();
        if (this == invokeImmediately) return "Dispatchers.Main";
        MainDispatcher immediate = null;
        try {
             immediate = invokeImmediately.getImmediate();
        } catch (UnsupportedOperationException e) {
        }
        if (this == immediate) return "Dispatchers.Main.immediate";
        return null;
    }
}
