/*
 * Three positions, CENTER, LEFT and RIGHT. allValues returns a new array on every call.
 */
package unnamed;

public enum Light {
    CENTER,
    LEFT,
    RIGHT;

    private Light(){}

    public static Light[] allValues() {
        return new Light[] {
                CENTER,
                LEFT,
                RIGHT};
    }
}
