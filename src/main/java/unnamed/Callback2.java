/*
 * Single-method callback that receives a Result when one is ready.
 */
package unnamed;

public interface Callback2 {
    void onResult(Result response);
}
