/*
 * A single-method callback that receives the exception behind a failure.
 */
package unnamed;

public interface ErrorCallback {
  void onError(Exception ex);
}
