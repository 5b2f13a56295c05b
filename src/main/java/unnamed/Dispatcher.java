/*
 * Abstract event dispatcher; dispatch forwards to dispatchWithCallback with a null callback, and
 * closing is left to subclasses.
 */
package unnamed;

public abstract class Dispatcher {

    public void dispatch(Object event)
    {
        dispatchWithCallback(event, null);
    }

    public abstract void dispatchWithCallback(Object event, DispatchCallback callback);

    public abstract void close();
}
