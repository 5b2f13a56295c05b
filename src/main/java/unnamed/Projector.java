/*
 * One method mapping an x and y float pair to a Highlight.
 */
package unnamed;

public interface Projector {
    Highlight project(float x, float y);
}
