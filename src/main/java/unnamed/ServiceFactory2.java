/*
 * Static entry points that forward their arguments unchanged to the matching FlowImpl factory and
 * return its result: two of them build a ValueSupplier and two build a Supplier. The Default
 * variants also pass along an int and an Object whose meaning FlowImpl decides.
 */
package unnamed;

/**
 * Static forwarders to {@link FlowImpl}.
 */
public abstract class ServiceFactory2 {

    public static final ValueSupplier createFlow(
        Scope scope,
        ErrorReporter handler,
        Channel channel,
        SelectionCallback started
    ) {
        return FlowImpl.createFlow(scope, handler, channel, started);
    }

    /**
     * i and obj go to FlowImpl untouched; this class supplies no default values of its own.
     */
    public static ValueSupplier createFlowDefault(
        Scope scope,
        ErrorReporter handler,
        Channel channel,
        SelectionCallback started,
        int i,
        Object obj
    ) {
        return FlowImpl.createFlowDefault(scope, handler, channel, started, i, obj);
    }

    public static final Supplier createState(
        Scope scope,
        ErrorReporter handler,
        Channel channel,
        SelectionCallback started
    ) {
        return FlowImpl.createState(scope, handler, channel, started);
    }

    public static Supplier createStateDefault(
        Scope scope,
        ErrorReporter handler,
        Channel channel,
        SelectionCallback started,
        int i,
        Object obj
    ) {
        return FlowImpl.createStateDefault(scope, handler, channel, started, i, obj);
    }
}
