/*
 * An immutable description of one sub-file built from a TileCursor. Addresses, size and zoom range
 * are copied, and the base-zoom tile bounds are derived from the cursor's bounds. From those come
 * the block grid size, the end of the block index and the per-block table size. equals and
 * hashCode use only startAddress, subFileSize and baseZoomLevel, and the hash is computed once.
 */
package unnamed;

/**
 * Holds meta-data for each sub-file.
 */
public class SubFileHeader {

    /**
     * Start address where the block index of the corresponding sub-file starts.
     */
    public final long indexStartAddress;

    /**
     * Size of the sub-file in bytes.
     */
    public final long subFileSize;
    public final byte baseZoomLevel;
    public final int hash;
    public final long boundaryTileLeft;
    public final long boundaryTileRight;
    public final long boundaryTileTop;
    public final long boundaryTileBottom;
    public final long blocksWidth;
    public final long blocksHeight;
    public final long numberOfBlocks;
    public final long indexEndAddress;
    public final int blockEntriesTableSize;

    public final byte zoomLevelMin;
    public final byte zoomLevelMax;
    public final long startAddress;

    public SubFileHeader(TileCursor cursor) {
        this.startAddress = cursor.y;
        this.indexStartAddress = cursor.x;
        this.subFileSize = cursor.tileSize;
        this.baseZoomLevel = cursor.zoom;
        this.zoomLevelMin = cursor.minZoom;
        this.zoomLevelMax = cursor.maxZoom;
        // This must follow the three assignments it reads. Placed earlier, it would hash their
        // default zeros.
        this.hash = computeHash();
        // The bounds are divided by 1E6 before tile conversion. minLat gives the bottom row and
        // maxLat the top, so blocksHeight below is positive only when tile Y falls as latitude
        // rises.
        this.boundaryTileBottom = TileMath.latToTileY(cursor.tileInfo.minLat / 1E6, this.baseZoomLevel);
        this.boundaryTileLeft = TileMath.lonToTileX(cursor.tileInfo.minLon / 1E6, this.baseZoomLevel);
        this.boundaryTileTop = TileMath.latToTileY(cursor.tileInfo.maxLat / 1E6, this.baseZoomLevel);
        this.boundaryTileRight = TileMath.lonToTileX(cursor.tileInfo.maxLon / 1E6, this.baseZoomLevel);
        // The counts are inclusive. Left 10 and right 12 give a width of 3; with a height of 2
        // that makes 6 blocks, and at 5 bytes per block the index spans 30 bytes.
        this.blocksWidth = this.boundaryTileRight - this.boundaryTileLeft + 1;
        this.blocksHeight = this.boundaryTileBottom - this.boundaryTileTop + 1;
        this.numberOfBlocks = this.blocksWidth * this.blocksHeight;
        this.indexEndAddress = this.indexStartAddress + this.numberOfBlocks * 5;
        // Uses 4 bytes per zoom level in range. For example, zooms 12 to 14 give 12.
        this.blockEntriesTableSize = (this.zoomLevelMax - this.zoomLevelMin + 1) * 4;
    }

    public final int computeHash() {
        final int prime = 31;
        int result = 7;
        // Each long is folded to an int by XOR-ing its high half into its low half.
        result = prime * result + (int) (this.startAddress ^ (this.startAddress >>> 32));
        result = prime * result + (int) (this.subFileSize ^ (this.subFileSize >>> 32));
        result = prime * result + this.baseZoomLevel;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SubFileHeader)) {
            return false;
        }
        SubFileHeader other = (SubFileHeader) obj;
        if (this.startAddress != other.startAddress) {
            return false;
        }
        if (this.subFileSize != other.subFileSize) {
            return false;
        }
        if (this.baseZoomLevel != other.baseZoomLevel) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public String toString() {
        return "SubFileParameter [baseZoomLevel=" + this.baseZoomLevel + ", blockEntriesTableSize="
                + this.blockEntriesTableSize + ", blocksHeight=" + this.blocksHeight + ", blocksWidth="
                + this.blocksWidth + ", boundaryTileBottom=" + this.boundaryTileBottom + ", boundaryTileLeft="
                + this.boundaryTileLeft + ", boundaryTileRight=" + this.boundaryTileRight + ", boundaryTileTop="
                + this.boundaryTileTop + ", indexStartAddress=" + this.indexStartAddress
                + ", numberOfBlocks=" + this.numberOfBlocks + ", startAddress=" + this.startAddress
                + ", subFileSize=" + this.subFileSize + ", zoomLevelMax=" + this.zoomLevelMax + ", zoomLevelMin="
                + this.zoomLevelMin + "]";
    }

}
