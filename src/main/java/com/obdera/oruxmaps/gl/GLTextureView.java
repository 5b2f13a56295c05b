package com.obdera.oruxmaps.gl;

import android.content.Context;
import android.view.TextureView;

import unnamed.GlRendererAdapter;

/**
 * A TextureView for an OpenGL renderer. Inert here (no GL thread is started): the renderer is kept
 * and a crash listener can be set.
 */
public class GLTextureView extends TextureView {

    /** Told when the GL thread fails. */
    public interface OnCrashListener {
        void onCrash();
    }

    private GlRendererAdapter renderer;
    private OnCrashListener crashListener;

    public GLTextureView(Context context) {
        super(context);
    }

    public void setRenderer(GlRendererAdapter renderer) {
        this.renderer = renderer;
    }

    public GlRendererAdapter getRenderer() {
        return renderer;
    }

    public void setOnCrashListener(OnCrashListener listener) {
        this.crashListener = listener;
    }
}
