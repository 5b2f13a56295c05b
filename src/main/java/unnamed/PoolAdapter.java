/*
 * Implements the pixel pool interface on top of a bitmap pool and an optional array pool. Bitmaps
 * always go through the bitmap pool. When no array pool is given, int and byte arrays are freshly
 * allocated and releases are simply dropped.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Implementaciones de pool de bitmaps
 * Bitmap siempre obligatorio, array es opcional.
 */


public final class PoolAdapter implements BitmapFrames.PixelPool{
    public final BitmapPool2 bitmapPool;
    public final ArrayPool arrayPool;

    public PoolAdapter(BitmapPool2 bitmapPool, ArrayPool arrayPool) {
        this.bitmapPool = bitmapPool;
        this.arrayPool = arrayPool;
    }

    @Override
    public Bitmap obtainBitmap(int width, int height, Bitmap.Config config) {
        return bitmapPool.get(width,height,config);
    }

    @Override
    public void releaseBitmap(Bitmap bitmap) {
        bitmapPool.put(bitmap);
    }

    @Override
    public int[] obtainIntArray(int size) {
        // Without an array pool each call allocates a new zeroed array of exactly the requested
        // size.
        if (arrayPool==null) return new int[size];
        return (int[]) arrayPool.get(size, int[].class);
    }

    @Override
    public void releaseIntArray(int[] array) {
        // With no pool there is nothing to return the array to, so the caller's reference is the
        // only one.
        if (arrayPool==null) return;
        arrayPool.put(array);
    }

    @Override
    public byte[] obtainByteArray(int size) {
        if (arrayPool==null) return new byte[size];
        return (byte[]) arrayPool.get(size, byte[].class);
    }

    @Override
    public void releaseByteArray(byte[] array) {
        if (arrayPool==null) return;
        arrayPool.put(array);
    }
}
