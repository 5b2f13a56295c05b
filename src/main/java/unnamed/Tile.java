/*
 * Holds one map tile's grid position, pixel bounds, load state, raw bytes and decoded bitmap. The
 * synchronized methods keep a reference count on the bitmap, so setBitmap recycles the old one
 * only when nothing holds it. The static helpers decode bytes or files into bitmaps and recycle
 * them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Tile {
    public final int row;
    public final int zoom;
    public final Rect bounds;
    public int column;
    public TileState state;
    public byte[] data;
    public Bitmap bitmap;

    public int refCount;
    public Tile[] subTiles;
    public boolean inUse;
    public Tile nextTile;
    public Tile parentTile;

    public Tile(int x, int y, int zoomLevel, int size) {
        this.column = x;
        this.row = y;
        this.zoom = zoomLevel;
        state = TileState.CREATED;
        // Bounds in pixels: column 2, row 3 and size 256 give (512, 768, 768, 1024).
        bounds = new Rect(
                this.column * size, this.row * size,
                (this.column * size) + size, (this.row * size) + size);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                BitmapUtils.recycle(bitmap);
            }
        }
    }

    public static Bitmap decodeBytes(byte[] data, int maxHeight, int maxWidth) {
        // Parameters arrive as height then width and are passed to the decoder as width then
        // height.
        return BitmapDecoder.decodeByteArray(data, 0, data.length, maxWidth, maxHeight);
    }

    public static Bitmap decodeFile(String fileName, int maxHeight, int maxWidth) {
        return BitmapDecoder.decodeFile(fileName, maxWidth, maxHeight);
    }

    public synchronized Bitmap acquireBitmap() {
        // The count rises only when a bitmap exists, so a null return needs no release.
        if (bitmap != null)
            refCount++;
        return bitmap;
    }

    public byte[] getData() {
        return data;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public static void noOp(int width, int height) {
    }

    public synchronized void release() {
        // Never drops below zero and ignores calls when there is no bitmap.
        if (bitmap == null || refCount <= 0)
            return;

        refCount--;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        // A bitmap still held by a caller is not recycled; it is only dropped from this tile.
        if (this.bitmap != null && refCount == 0) {
            Tile.recycleBitmap(this.bitmap);
        }

        // The count restarts at zero for the new bitmap.
        refCount = 0;
        this.bitmap = bitmap;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public synchronized void reset() {
        refCount = 0;
        // Drops the bitmap reference without recycling it.
        bitmap = null;
    }

    public enum TileState {
        CREATED,
        REQUESTED,
        DOWNLOADING,
        DOWNLOADED,
        ERROR;

        public static TileState[] getAll() {
            // Builds a new array on each call, so callers may change it freely.
            return new TileState[]{CREATED, REQUESTED, DOWNLOADING, DOWNLOADED, ERROR};
        }
    }
}
