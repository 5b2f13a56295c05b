package com.obdera.oruxmaps.gl;

public class GLTextureView {

    public static class OnCrashListener {
    }
}
