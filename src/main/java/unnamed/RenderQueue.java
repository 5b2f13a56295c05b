/*
 * Collects map elements waiting to render and sorts render items into a grid of 11 levels, with
 * one list per renderer layer in each level, before handing them to a RenderThread. The
 * constructor waits on the renderer future, prepares the renderer for the viewport zoom and sets
 * its scale. setLevel must choose a level before addToLevel is called, because currentLevel starts
 * as null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class RenderQueue {

    public final List pending;
    public final RenderThread runner;
    public final RenderSettings config;
    public final List levels;
    public final RenderEngine renderer;
    public List currentLevel;

    public RenderQueue(RenderSettings config, Context2 ctx) throws InterruptedException, ExecutionException {
        this.config = config;
        this.pending = new LinkedList<>();
        this.runner = new RenderThread(this, ctx);
        // get() blocks until the renderer is ready and passes on its InterruptedException or
        // ExecutionException.
        this.renderer = config.rendererFuture.get();
        this.renderer.prepare(config.renderOptions, config.viewport.zoomLevel);
        this.levels = createLevels();
        updateScale(config.viewport.zoomLevel);
    }

    public void addPending(MapElement job) {
        pending.add(job);
    }

    public void addToLevel(int idx, RenderItem t) {
        ((List) currentLevel.get(idx)).add(t);
    }

    public void removeAll(final Set jobs) {
        this.pending.removeAll(jobs);
    }

    /**
     * Builds 11 levels, each holding getLayerCount() empty lists; the loop variables only count
     * iterations.
     */
    public final List createLevels() {
        List level;
        final int nr = renderer.getLayerCount();
        List allLevels = new ArrayList(11);
        for (byte z = 10; z >= 0; z--) {
            level = new ArrayList(nr);
            for (int i = nr - 1; i >= 0; i--) {
                level.add(new ArrayList(0));
            }
            allLevels.add(level);
        }
        return allLevels;
    }

    public void start() {
        runner.start();
    }

    /**
     * Items are enqueued by level 0 to 10, then by layer, and within each list in reverse order of
     * insertion. The layer count is read from level 0, since every level has the same number of
     * lists.
     */
    public void flushLevels() {
        List levels = this.levels;
        final int size = ((List) levels.get(0)).size();
        List level;
        int m = levels.size();

        for (int i = 0; i < m; i++) {
            level = (List) levels.get(i);
            for (int j = 0; j < size; j++) {
                List q = (List) level.get(j);
                for (int x = q.size() - 1; x >= 0; x--) {
                    runner.enqueue((RenderItem) q.get(x));
                }
            }
        }
    }

    public List getPending() {
        return pending;
    }

    public void setLevel(byte lvl) {
        // Clamps into 0..10: -3 becomes 0 and 15 becomes 10.
        if (lvl < 0) {
            lvl = 0;
        } else if (lvl >= 11) {
            lvl = 10;
        }
        currentLevel = (List) levels.get(lvl);
    }

    /**
     * Zooms up to 12 give scale 1.5^0 = 1, while zoom 14 gives 1.5^2 = 2.25. The baseline passed
     * along is always the viewport zoom, not the argument.
     */
    public final void updateScale(byte zoomLevel) {
        int zoomBaseline = config.viewport.zoomLevel;
        int zoomBase = 12;
        zoomLevel = (byte) Math.max(zoomLevel - zoomBase, 0);
        renderer.setScale((float) Math.pow(1.5, zoomLevel), zoomBaseline);
    }

}
