/*
 * ProgressMessage.accept casts each registered handler to this type and calls it.
 */
package unnamed;

public interface ProgressMessageListener {
    void onProgress(ProgressMessage message);
}
