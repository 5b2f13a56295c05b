/*
 * Helpers for tile lists. They build the grid of tiles covering a latitude/longitude frame at one
 * zoom, with each tile's pixel offset from a reference point. They also drop colliding elements
 * and remove expired ones.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class TileListUtils {

    public static List filterOverlapping(List tiles, RotationTransform e) {
        return filterOverlappingOrdered(tiles, e, true);
    }

    /**
     * Sorts the caller's list in place into descending order, then keeps each element that
     * collides with none already kept, so earlier elements in that order win. With left set, kept
     * elements are prepended, so the result comes out in ascending order.
     */
    public static List filterOverlappingOrdered(List tiles, RotationTransform e, boolean left) {
        LinkedList<MapElement> reverced = new LinkedList<>();
        Collections.sort(tiles, Collections.reverseOrder());
        for (MapElement ct : (List<MapElement>) tiles) {
            boolean canDraw = true;
            for (MapElement ct2 : reverced) {
                if (ct2.collidesWith(ct, e)) {
                    canDraw = false;
                    break;
                }
            }
            if (canDraw) {
                if (left) {
                    reverced.addFirst(ct);
                } else {
                    reverced.add(ct);
                }
            }

        }
        return reverced;
    }

    public static List createTiles(Frame bbox, byte zoom, Point2D activePixels, int tileSize) {
        return createTilesWithBorder(bbox, zoom, activePixels, tileSize, 0);
    }

    public static List createTilesWithBorder(Frame bbox, byte zoom, Point2D hor_ver, int tileSize, int border) {
        List tiles;
        int xMax = Task.getMaxTileNumber(zoom);

        // The maximum latitude gives the top row and the minimum latitude the bottom row. border
        // extra tiles are added on each side, clamped to 0 and getMaxTileNumber(zoom).
        final int left = Math.max(0, AngleUtils.longitudeToTileX(bbox.minLongitude, zoom) - border);
        final int top = Math.max(0, AngleUtils.latitudeToTileY(bbox.maxLatitude, zoom) - border); // min y
        final int right = Math.min(AngleUtils.longitudeToTileX(bbox.maxLongitude, zoom) + border, xMax); // max x
        final int bottom = Math.min(AngleUtils.latitudeToTileY(bbox.minLatitude, zoom) + border, xMax);// max y

        // The capacity is the exact tile count: columns 3 to 5 and rows 1 to 2 give 3 × 2 = 6.
        tiles = new ArrayList<>((1 + right - left) * (1 + bottom - top));

        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // Each offset is the tile's pixel origin minus the reference point, so tiles to
                // the left of or above that point get negative offsets.
                double offsetX = AngleUtils.tileToPixel(x, tileSize) - hor_ver.x;
                double offsetY = AngleUtils.tileToPixel(y, tileSize) - hor_ver.y;
                Task tile = new Task(x, y, zoom, tileSize);
                tiles.add(new TilePosition(tile, new Point2D(offsetX, offsetY)));
            }
        }
        return tiles;
    }

    public static void removeExpired(Collection tilesList) {
        Iterator ite = tilesList.iterator();
        // Removing through the iterator avoids concurrent-modification errors, but it needs a
        // collection that supports removal.
        while (ite.hasNext()) {
            if (((MapElement) ite.next()).isExpired()) {
                ite.remove();
            }
        }
    }

}
