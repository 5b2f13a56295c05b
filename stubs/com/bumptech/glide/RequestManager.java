// Stand-in for Glide (com.bumptech.glide): the request manager of one screen. load/as start a
// request (unnamed.RequestBuilder, built as new RequestBuilder(this,
// resourceClass, model)); the request calls load(...) below to run. Models: a file path or URL
// String, Uri, File, drawable id, Bitmap, Drawable, byte[] or ByteBuffer; an SVG source is shown as
// a PictureDrawable when the request is as(PictureDrawable.class).
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.RequestBuilder;

public class RequestManager {
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The view's tag key under which the model it last asked for is kept. */
    public static final int TAG_KEY = 0x7f7f0001;

    public final Glide glide;
    public final Activity activity;

    public RequestManager(Glide glide, Activity activity) {
        this.glide = glide;
        this.activity = activity;
    }

    public RequestBuilder load(Object model) {
        return new RequestBuilder(this, Drawable.class, model);
    }

    public RequestBuilder as(Class<?> resourceClass) {
        return new RequestBuilder(this, resourceClass, null);
    }

    /**
     * Runs a request: the placeholder (a drawable id, 0 for none) shows at once, the image when
     * decoded (scaled down to about width x height when given, cropped to fill when centerCrop),
     * the error drawable when it fails. A view asked for another model meanwhile keeps that one.
     */
    public void load(final Object model, final Class<?> resourceClass, final ImageView target, final int placeholder, final int error,
                     final int width, final int height, final boolean centerCrop) {
        if (target == null) return;
        target.setTag(TAG_KEY, model);
        if (placeholder != 0) {
            target.setImageResource(placeholder);
        }
        if (model == null) {
            if (error != 0) target.setImageResource(error);
            return;
        }
        // Each request reads and decodes its model anew on this pool, with no memory or disk
        // cache, unlike Glide, which caches loaded images.
        EXECUTOR.execute(() -> {
            Drawable result;
            try {
                result = decode(model, resourceClass, width, height);
            } catch (Throwable t) {
                result = null;
            }
            final Drawable drawable = result;
            MAIN.post(() -> {
                // A closed screen only drops the finished result here, and the read and decode
                // still run, unlike Glide, which clears a screen's requests when that screen is
                // destroyed.
                if (activity != null && (activity.isFinishing() || activity.isDestroyed())) return;
                if (target.getTag(TAG_KEY) != model) return;
                if (drawable != null) {
                    // Center crop here only sets the view's scale type, unlike Glide, where
                    // centerCrop transforms the decoded bitmap.
                    if (centerCrop) target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    target.setImageDrawable(drawable);
                } else if (error != 0) {
                    target.setImageResource(error);
                }
            });
        });
    }

    /** Drops the view's pending request: a result that arrives later is not shown. */
    public void clear(ImageView target) {
        if (target != null) target.setTag(TAG_KEY, null);
    }

    public Drawable decode(Object model, Class<?> resourceClass, int width, int height) throws Exception {
        if (model instanceof Drawable) return (Drawable) model;
        if (model instanceof Bitmap) return new BitmapDrawable(glide.context.getResources(), (Bitmap) model);
        if (model instanceof Integer) return glide.context.getResources().getDrawable((Integer) model, glide.context.getTheme());
        byte[] data = read(model);
        if (data == null) return null;
        if (resourceClass == PictureDrawable.class || looksLikeSvg(data)) {
            SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(data));
            Picture picture = svg.renderToPicture();
            return new PictureDrawable(picture);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without both a width and a height the image is decoded at full size, unlike Glide, which
        // by default samples down to the target view's size.
        if (width > 0 && height > 0) {
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inSampleSize = sample;
        }
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return bm == null ? null : new BitmapDrawable(glide.context.getResources(), bm);
    }

    public static boolean looksLikeSvg(byte[] data) {
        String head = new String(data, 0, Math.min(data.length, 256)).trim().toLowerCase();
        return head.startsWith("<svg") || (head.startsWith("<?xml") && head.contains("<svg"));
    }

    public byte[] read(Object model) throws Exception {
        if (model instanceof byte[]) return (byte[]) model;
        if (model instanceof ByteBuffer) {
            ByteBuffer bb = ((ByteBuffer) model).duplicate();
            byte[] out = new byte[bb.remaining()];
            bb.get(out);
            return out;
        }
        InputStream in;
        if (model instanceof File) {
            in = new FileInputStream((File) model);
        } else if (model instanceof Uri) {
            Uri uri = (Uri) model;
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                in = openUrl(uri.toString());
            } else {
                in = glide.context.getContentResolver().openInputStream(uri);
            }
        } else if (model instanceof String) {
            String s = (String) model;
            if (s.startsWith("http://") || s.startsWith("https://")) {
                in = openUrl(s);
            } else if (s.contains("://")) {
                in = glide.context.getContentResolver().openInputStream(Uri.parse(s));
            } else {
                in = new FileInputStream(s);
            }
        } else {
            return null;
        }
        if (in == null) return null;
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static InputStream openUrl(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn.getInputStream();
    }
}
