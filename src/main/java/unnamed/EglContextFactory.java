/*
 * Creates and destroys EGL contexts for a GLSurfaceView, asking for the client version held in the
 * shared MapView.OPENGL_VERSION. After each EGL call, checkEglError drains and logs the pending
 * errors. When creating a context above version 2 fails, the factory lowers that shared version to
 * 2 and tries once more, so later callers also get version 2.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.oscim.android.MapView;

public class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    public static final Logger LOG = Logger.getLogger(EglContextFactory.class.getName());

    /**
     * Loops until eglGetError reports success, logging each queued error code in hex. It returns
     * false if at least one error was pending, which also clears the error queue for the next
     * check.
     */
    public static boolean checkEglError(String prompt, EGL10 egl) {
        boolean result = true;
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            LOG.severe(String.format("%s: EGL error: 0x%x", prompt, error));
            result = false;
        }
        return result;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        LOG.info("creating OpenGL ES " + MapView.OPENGL_VERSION + " context");
        // Clears any errors left by earlier EGL calls so that the check after eglCreateContext
        // only sees errors from this call.
        checkEglError("Before eglCreateContext " + MapView.OPENGL_VERSION, egl);
        // The attribute list is a key/value sequence ended by EGL_NONE; the version is cast to
        // int, so 3.0 asks for a version 3 context.
        int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, (int) MapView.OPENGL_VERSION, EGL14.EGL_NONE};
        EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
        // On failure above version 2 the shared version is set to 2 before the recursive call, so
        // the retry fails the `> 2` test and cannot recurse again; at version 2 the context is
        // returned whatever it is.
        if (!checkEglError("After eglCreateContext " + MapView.OPENGL_VERSION, egl) || context == null) {
            if (MapView.OPENGL_VERSION > 2) {
                LOG.warning("Falling back to GLES 2");
                MapView.OPENGL_VERSION = 2;
                return createContext(egl, display, eglConfig);
            }
        }
        LOG.info("Returning a GLES " + MapView.OPENGL_VERSION + " context" );
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
