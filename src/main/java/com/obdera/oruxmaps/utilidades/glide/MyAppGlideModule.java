/*
 * Registers Glide components for the app: model loaders that turn Track and String models into
 * ByteBuffer data, and an SVG pipeline that decodes an InputStream into an SVG and then transcodes
 * it to a PictureDrawable.
 */
package com.obdera.oruxmaps.utilidades.glide;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.nio.ByteBuffer;

import unnamed.AppGlideModule;
import unnamed.Registry;
import unnamed.StringModelLoaderFactory;
import unnamed.SvgDecoder;
import unnamed.SvgToPictureTranscoder;
import unnamed.Track;
import unnamed.TrackModelLoaderFactory;

public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.appendModelLoader(Track.class, ByteBuffer.class, new TrackModelLoaderFactory());
        registry.appendModelLoader(String.class, ByteBuffer.class, new StringModelLoaderFactory());

        registry.registerTranscoder(SVG.class, PictureDrawable.class, new SvgToPictureTranscoder())
                .appendDecoder(InputStream.class, SVG.class, new SvgDecoder());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false tells Glide not to scan the manifest for further modules.
        return false;
    }
}
