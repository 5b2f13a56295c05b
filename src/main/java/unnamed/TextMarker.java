/*
 * Marker that carries a text string set at construction.
 */
package unnamed;

public class TextMarker extends Marker {
    public String text;

    public TextMarker(String text) {
        super();
        this.text = text;
    }
}
