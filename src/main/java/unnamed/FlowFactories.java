/*
 * Two factories that wrap a SelectionCallback, one in a BuilderFlow with fixed extra arguments and
 * one in a BlockFlow.
 */
package unnamed;

public abstract class FlowFactories {

    public static final FlowSource
    toSharedFlow(SelectionCallback callback) {
        return new BuilderFlow(callback, null, 0, null, 14, null);
    }

    public static final FlowSource
    toStateFlow(SelectionCallback callback) {
        return new BlockFlow(callback);
    }
}
