/*
 * Keeps a linked chain of listeners, ignores duplicate adds, and delivers each event by walking
 * the chain from its head and calling the subclass's dispatch on each node.
 */
package unnamed;

/**
 * Base listener mechanism.
 */


public abstract class ListenerRegistry {
  public ListenerNode listeners;

  public void addListener(Listener listener) {
    // A listener already in the chain is not added again, so each one receives at most one
    // dispatch per event.
    if (ListenerNode.find(listeners, listener) != null) return;
    listeners = ListenerNode.add(listeners, listener);
  }

  public void removeListener(Listener listener) {
    listeners = ListenerNode.remove(listeners, listener);
  }

  public void notifyListeners(Event event, Object target) {
    ListenerNode current = listeners;
    while (current != null) {
      dispatch((Listener) current.value, event, target);
      current = current.next;
    }
  }

  public abstract void dispatch(Listener listener, Event event, Object target);

}
