package unnamed;

/**
 * Remembers when something was last done (ms), so it is not redone too often.
 */
public class Throttle {
    public long lastTime;

    public Throttle() {
    }
}
