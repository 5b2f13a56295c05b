package unnamed;

import java.io.Serializable;

/**
 * Holds no elements, so combining with it leaves the other context unchanged.
 */
public final class EmptyCoroutineContext implements ErrorReporter, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public Object fold(Object initial, FoldOperation operation) {
        ParameterChecks.checkNotNull(operation, "operation");
        // There is nothing to visit, so operation is never called.
        return initial;
    }

    @Override
    public Element get(Key key) {
        ParameterChecks.checkNotNull(key, "key");
        return null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public ErrorReporter minusKey(Key key) {
        ParameterChecks.checkNotNull(key, "key");
        return this;
    }

    @Override
    public ErrorReporter plus(ErrorReporter context) {
        ParameterChecks.checkNotNull(context, "context");
        // Empty is the identity for plus, so the other context is returned as it is.
        return context;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
