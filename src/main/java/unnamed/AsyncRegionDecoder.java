/*
 * Sets up a file-backed region decoder whose dimensions are read either at once or in a task on
 * the shared executor. Either path ends in loadDimensions, which fills width and height and marks
 * the decoder ready or failed. Every decode call first polls waitUntilReady and returns null if
 * the decoder was cancelled or never became ready. cancel hands the pending load future to
 * awaitAndRelease, which waits for it before closing the decoder, so close never runs while a load
 * is still in progress.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Implementacion asincronica
 */
public class AsyncRegionDecoder extends BaseRegionDecoder {
    public int width;
    public int height;
    public final TileDecoder decoder = new TileDecoderImpl();
    public volatile boolean ready;
    /**
     * Set on a load error so that waitUntilReady can stop polling even though ready stays false.
     */
    private volatile boolean failed;
    /**
     * Cleared by loadDimensionsAsync when it finishes, so cancel may see null and close the
     * decoder straight away.
     */
    public Future loadTask;
    public boolean cancelled;

    public AsyncRegionDecoder(String path) {
        super(path);
    }

    /**
     * Returns false without touching ready if the file is missing; the async branch returns true
     * before any dimensions are known.
     */
    @Override
    public boolean load(boolean sync, boolean sample) {
        if (new File(path).exists()) {
            if (sync) return ready = loadDimensions(sample);
            loadTask = Aplicacion.instance.mainExecutor.submit(
                    ()->loadDimensionsAsync(sample)
            );
            return true;
        }
        return false;
    }

    /**
     * Scales dimensions toward a working range; for example 800x500 gives max(1000/500,
     * 1000/800)+1 = 3, so 2400x1500 (factor capped at 4). With sample set, 5000x3000 gives
     * max(2,1)+1 = 3, so 1666x1000. A zero side makes the integer division throw, which the catch
     * turns into failed.
     */
    public final boolean loadDimensions(boolean sample) {
        try {
            failed = false;
            decoder.open(Aplicacion.instance, path);
            int height = decoder.getHeight();
            int width = decoder.getWidth();
            if (height < 1000 || width < 1000) {
                int factor = Math.max(1000 / height, 1000 / width) + 1;
                factor = Math.min(factor, 4);
                this.width = width * factor;
                this.height = height * factor;
            } else if (sample && (height > 2200 && width > 2200)) {
                int factor = Math.max(height / 2200, width / 2200) + 1;
                this.height = height / factor;
                this.width = width / factor;
            } else {
                this.width = width;
                this.height = height;
            }
            return true;
        } catch (Exception e) {
            failed = true;
            return false;
        }

    }

    /**
     * Defers closing to the executor so the caller does not block on a running load.
     */
    @Override
    public void cancel() {
        cancelled = true;
        Future t = loadTask;
        Aplicacion.instance.mainExecutor.submit(() -> awaitAndRelease(t));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Bitmap decodeRegion(Rect region, BitmapFactory.Options opts) {
        waitUntilReady();
        if (cancelled || !ready) return null;
        return decoder.decode(
                -region.left / opts.inSampleSize,
                -region.top / opts.inSampleSize,
                width / opts.inSampleSize, height / opts.inSampleSize,
                region.width() / opts.inSampleSize, region.height() / opts.inSampleSize);
    }

    @Override
    public Bitmap decodeFull() {
        waitUntilReady();
        if (cancelled || !ready) return null;
        return decoder.decode(0, 0, width, height, width, height);
    }

    @Override
    public Bitmap decodeSubRegion(int x, int y, int margin, int m1) {
        // La region es cuadrada, de lado m1 - y
        int size = m1 - y;
        int w2 = size, h2 = size;
        if (x + size > this.width) w2 = this.width - x;
        if (y + size > this.height) h2 = this.height - y;
        waitUntilReady();

        if (cancelled || !ready) return null;
        return decoder.decode(
                -x, -y,
                width, height, w2, h2
        );
    }

    /**
     * Polls every 50 ms and swallows interrupts, so it returns only once a load has either set
     * ready or set failed.
     */
    public final void waitUntilReady() {
        while (!ready && !failed) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Load errors are ignored because the only aim is to wait for the load before the decoder is
     * closed.
     */
    public final void awaitAndRelease(Future t){
        if (t!=null) {
            try {
                t.get();
            } catch (Exception ignored) {
            }
        }
        try {
            decoder.close();
        } catch (Exception ignored) {
        }
    }

    public final void loadDimensionsAsync(boolean sample) {
        ready = loadDimensions(sample);
        loadTask = null;
    }
}
