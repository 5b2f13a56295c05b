/*
 * Stores a listener under the object's lock and calls notifyChanged after each set, outside that
 * lock.
 */
package unnamed;

public class ObservableHolder extends ObservableBase
{
  public Listener listener;

  public synchronized Listener getListener()
  {
    return listener;
  }

  public void setListener(Listener listener)
  {
    synchronized (this)
    {
      this.listener = listener;
    }
    notifyChanged();
  }

}
