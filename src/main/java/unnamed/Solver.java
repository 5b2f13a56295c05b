/*
 * Declares tile solving: solve builds a SolveResult for tile tx, ty, tz from its lat, lon and
 * size, and can be interrupted.
 */
package unnamed;

import androidx.annotation.NonNull;

public interface Solver {

    @NonNull
    SolveResult solve(
            int tx,
            int ty,
            int tz,
            double tile_lat,
            double tile_lon,
            int tile_size) throws InterruptedException;

    @NonNull
    TileEncoder getAlgorithm();

    boolean isValid(int tx, int ty, int tz);

    void reset();
}
