/*
 * Takes the SVG held by the incoming resource, records it once into a Picture, and returns that
 * Picture wrapped as a drawable resource; the cast throws ClassCastException for any other
 * content.
 */
package unnamed;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

/**
 * Converts an {@link SVG} into a {@link PictureDrawable}.
 */
public class SvgToPictureTranscoder implements Transcoder {

    @Override
    public Resource transcode(final Resource toTranscode, final DecodeOptions2 options) {
        final SVG svg = (SVG) toTranscode.get();

        final Picture picture = svg.renderToPicture();
        final PictureDrawable drawable = new PictureDrawable(picture);

        return new DrawableResource(drawable);
    }
}
