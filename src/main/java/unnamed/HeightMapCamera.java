/*
 * Holds the 3D height map's view: gesture calls change position, rotation, tilt and distance under
 * the camera's lock, and each asks the processor's callback for a redraw; run idles on its own
 * thread until stop.
 */
package unnamed;

/**
 * The camera of the 3D height map (a Runnable run on its own thread): distance, rotation and
 * tilt changed by gestures; each change asks for a redraw.
 */
public class HeightMapCamera implements Runnable {

    public final GlRendererAdapter renderer;
    public final HeightMapProcessor processor;
    private float x, y, rotation, tilt = 0.5f, distance;
    private final float maxAltitude;
    private volatile boolean running = true;
    private volatile boolean paused;
    private boolean touching;

    public HeightMapCamera(GlRendererAdapter renderer, HeightMapProcessor processor, float x, float y, float maxAltitude) {
        this.renderer = renderer;
        this.processor = processor;
        this.x = x;
        this.y = y;
        this.maxAltitude = maxAltitude;
        this.distance = maxAltitude;
    }

    private void changed() {
        processor.callback.requestRedraw();
    }

    public synchronized void move(float dx, float dy) {
        // The drag is turned by the current rotation, so at rotation 90 a drag of (1, 0) adds 0 to
        // x and 1 to y.
        double a = Math.toRadians(rotation);
        x += (float) (dx * Math.cos(a) - dy * Math.sin(a));
        y += (float) (dx * Math.sin(a) + dy * Math.cos(a));
        changed();
    }

    public synchronized void rotate(float degrees) {
        // Java's remainder keeps the sign, so 350 + 20 gives 10 while -30 stays -30.
        rotation = (rotation + degrees) % 360f;
        changed();
    }

    public synchronized void tilt(float delta) {
        tilt = Math.max(0f, Math.min(1f, tilt + delta));
        changed();
    }

    public synchronized void zoom(float delta) {
        // A positive delta moves closer; with maxAltitude 1000, zoom(-5000) from 1000 stops at
        // 4000.
        distance = Math.max(1f, Math.min(maxAltitude * 4, distance - delta));
        changed();
    }

    public void startTouch() {
        touching = true;
    }

    public void endTouch() {
        touching = false;
    }

    public void resume() {
        paused = false;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        // The flag is checked every 100 ms, so stop ends the loop within about that time; an
        // interrupt ends it at once.
        while (running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
