package unnamed;

public abstract class TileMaskCalculator {

    /**
     * Maps the requested tile to the range of base-zoom tiles it covers. For example, tile (3, 5)
     * at zoom 10 with base zoom 12 spans base tiles (12, 20) to (15, 23).
     */
    public static void alignBounds(QueryParameters queryParameters, TileConstants tileConstants, SubFileHeader subFileParameter) {
        if(tileConstants.zoomLevel < subFileParameter.baseZoomLevel) {
            // get the lower left and upper right tile coordinates on the base zoom level which belong to this tile
            int zoomLevelDifference = subFileParameter.baseZoomLevel - tileConstants.zoomLevel;
            queryParameters.fromBaseTileX = tileConstants.tileX << zoomLevelDifference;
            queryParameters.fromBaseTileY = tileConstants.tileY << zoomLevelDifference;
            queryParameters.toBaseTileX = queryParameters.fromBaseTileX + (1 << zoomLevelDifference) - 1;
            queryParameters.toBaseTileY = queryParameters.fromBaseTileY + (1 << zoomLevelDifference) - 1;

            queryParameters.useTileBitmask = false;
        } else if(tileConstants.zoomLevel > subFileParameter.baseZoomLevel) {
            // calculate the XY numbers of the upper left tile on the base zoom level
            int zoomLevelDifference = tileConstants.zoomLevel - subFileParameter.baseZoomLevel;
            // For example, tile (13, 6) at zoom 14 with base zoom 12 lies in base tile (3, 1); the
            // bitmask then narrows it to part of that tile.
            queryParameters.fromBaseTileX = tileConstants.tileX >>> zoomLevelDifference;
            queryParameters.fromBaseTileY = tileConstants.tileY >>> zoomLevelDifference;
            queryParameters.toBaseTileX = queryParameters.fromBaseTileX;
            queryParameters.toBaseTileY = queryParameters.fromBaseTileY;

            // calculate the tile bitmask
            queryParameters.useTileBitmask = true;
            queryParameters.queryTileBitmask = computeMask(tileConstants, zoomLevelDifference);
        } else {
            // the requested zoom level is equal to the base zoom level of the map file
            queryParameters.fromBaseTileX = tileConstants.tileX;
            queryParameters.fromBaseTileY = tileConstants.tileY;
            queryParameters.toBaseTileX = tileConstants.tileX;
            queryParameters.toBaseTileY = tileConstants.tileY;

            queryParameters.useTileBitmask = false;
        }
    }

    /**
     * Converts base-tile numbers to block indices within this file, clamped to the file's grid. A
     * tile outside the file on either side leaves the from index greater than the to index.
     */
    public static void clipBounds(QueryParameters queryParameters, final SubFileHeader subFileParameter) {
        // calculate the XY numbers of the upper left and lower right tile in this file
        queryParameters.fromBlockX = Math.max(queryParameters.fromBaseTileX - subFileParameter.boundaryTileLeft, 0);
        queryParameters.fromBlockY = Math.max(queryParameters.fromBaseTileY - subFileParameter.boundaryTileTop, 0);
        queryParameters.toBlockX = Math.min(queryParameters.toBaseTileX - subFileParameter.boundaryTileLeft, subFileParameter.blocksWidth - 1);
        queryParameters.toBlockY = Math.min(queryParameters.toBaseTileY - subFileParameter.boundaryTileTop, subFileParameter.blocksHeight - 1);
    }

    /**
     * Computes the bitmask for the given subtile which is encoded in x and y.
     * This returns a 16 bit int. It represents the bits in a block of 4x4 bits in a 16 bit int.
     */
    public static int computeMask(final TileConstants tileConstants, int zoomLevelDifference) {

        // Bits run row by row, four per row, with bit 15 as the top-left cell. At a difference of
        // one, each subtile covers a 2x2 quadrant.
        if (zoomLevelDifference == 1) {
            return computeBaseMask(tileConstants);
        }

        // Shifting to a difference of two puts the tile on one 4x4 cell; deeper tiles fall in the
        // cell that contains them. For example, difference 3 and tileX 13 give blockX 6.
        long blockX = tileConstants.tileX >>> (zoomLevelDifference - 2);
        long blockY = tileConstants.tileY >>> (zoomLevelDifference - 2);
        long blockRow = blockY >>> 1;
        // Bit 1 of blockX and blockY selects the quadrant; bit 0 selects the cell inside it.
        long colBlock0 = (blockX >>> 1) % 2;

        //block 0
        if (colBlock0 == 0 && blockRow % 2 == 0) {
            return highBitsMaskA(blockX, blockY);
        }
        // block 1
        if (colBlock0 == 1 && blockRow % 2 == 0) {
            return highBitsMaskB(blockX, blockY);
        }
        // block 2
        if (colBlock0 == 0 && blockRow % 2 == 1) {
            return lowBitsMaskA(blockX, blockY);
        }
        // block 3
        return lowBitsMaskB(blockX, blockY);
    }

    /**
     * Computes the bitmask for the given subtile which is encoded in x and y.
     * If the zoom level difference between base zoom level of the map and the zoom level of the
     * requested tiles is one.
     */
    public static int computeBaseMask(final TileConstants tileConstants) {
        // 0xCC00 sets the two left cells of the top two rows.
        if (tileConstants.tileX % 2 == 0 && tileConstants.tileY % 2 == 0) {
            // top_left
            return 0xCC00;
        }
        if ((tileConstants.tileX & 0x1) == 1 && tileConstants.tileY % 2 == 0) {
            // top_right
            return 0x3300;
        }
        if (tileConstants.tileX % 2 == 0 && (tileConstants.tileY & 0x1) == 1) {
            // bottom_left
            return 0x00CC;
        }
        // bottom_right
        return 0x0033;
    }

    public static int lowBitsMaskA(long x, long y) {
        if (x % 2 == 0 && y % 2 == 0)
            return 0x0080;
        if (x % 2 == 1 && y % 2 == 0)
            return 0x0040;
        if (x % 2 == 0 && y % 2 == 1)
            return 0x0008;
        return 0x0004;
    }

    public static int lowBitsMaskB(long x, long y) {
        if (x % 2 == 0 && y % 2 == 0)
            return 0x0020;
        if (x % 2 == 1 && y % 2 == 0)
            return 0x0010;
        if (x % 2 == 0 && y % 2 == 1)
            return 0x0002;
        return 0x0001;
    }

    public static int highBitsMaskA(long x, long y) {
        if (x % 2 == 0 && y % 2 == 0)
            return 0x8000;
        if (x % 2 == 1 && y % 2 == 0)
            return 0x4000;
        if (x % 2 == 0 && y % 2 == 1)
            return 0x0800;
        return 0x0400;
    }

    public static int highBitsMaskB(long x, long y) {
        if (x % 2 == 0 && y % 2 == 0)
            return 0x2000;
        if (x % 2 == 1 && y % 2 == 0)
            return 0x1000;
        if (x % 2 == 0 && y % 2 == 1)
            return 0x0200;
        return 0x0100;
    }
}
