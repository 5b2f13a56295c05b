/*
 * Callback interface that receives two int values in one call.
 */
package unnamed;

public interface ValueListener {
    void onValuesChanged(int first, int second);
}
