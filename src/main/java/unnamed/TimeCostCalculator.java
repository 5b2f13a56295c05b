/*
 * Ranks tile tasks by cost: the pixel distance, at the viewport's zoom, from a point half a tile
 * inside the tile's corner to the viewport center, plus ten tile sizes for each level of zoom
 * difference. updateCosts writes this cost into each TaskEntry, so a lower cost means closer in
 * both position and zoom.
 */
package unnamed;

import java.util.Collection;

public abstract class TimeCostCalculator {
    static public double computeCost(Task task, Viewport viewport, int tilesize) {

        final double y_start = AngleUtils.tileYToCoord(task.tileY, task.zoom);

        final double x1 = AngleUtils.tileXToCoord(task.tileX, task.zoom);

        final long scale = AngleUtils.mapSize(viewport.zoom, tilesize);

        final double x1_pixel = AngleUtils.coordXToPixel(x1, scale);
        final double y1_pixel = AngleUtils.coordYToPixel(y_start, scale);

        // Integer division halves the tile size, so odd sizes lose half a pixel; for example, 255
        // gives 127.
        final double x2_pixel = x1_pixel + tilesize / 2;
        final double y2_pixel = y1_pixel + tilesize / 2;

        Geometry2 center = viewport.center;
        final double x3_pixel = AngleUtils.coordXToPixel(center.x, scale);
        final double y3_pixel = AngleUtils.coordYToPixel(center.y, scale);

        final double dist = Math.hypot(
                x2_pixel - x3_pixel,
                y2_pixel - y3_pixel);

        // Example: with tilesize 256 and a zoom gap of 2, the zoom term adds 5120 pixels, which
        // outweighs a distance of several screens.
        final double delta_zoom_smoothness_weight = tilesize * 10.0;
        final double delta_zoom = Math.abs(task.zoom - viewport.zoom);

        return dist + delta_zoom_smoothness_weight * delta_zoom;
    }

    static public void updateCosts(Collection tasks, Viewport viewport, int tilesize) {
        for (TaskEntry itask : (Collection<TaskEntry>) tasks) {
            itask.setCost(computeCost(itask.job.task, viewport, tilesize));
        }
    }

}
