/*
 * A callback interface whose single method receives each MapEvent.
 */
package unnamed;

public interface ValueListener2 {
    void onValue(MapEvent event);
}
