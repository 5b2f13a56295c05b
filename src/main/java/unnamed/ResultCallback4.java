/*
 * Single-method callback interface that hands a CallbackResult to its implementer.
 */
package unnamed;

public interface ResultCallback4 {
    void onResult(CallbackResult result);
}
