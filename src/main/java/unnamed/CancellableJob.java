/*
 * A Supplier that also exposes a CancellationException through getCancellationException.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends Supplier
{
  CancellationException getCancellationException();
}
