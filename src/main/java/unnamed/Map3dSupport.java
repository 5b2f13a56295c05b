package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Whether the device can show the 3D map: it needs OpenGL ES 3.0 or later.
 */
public final class Map3dSupport {

    private Map3dSupport() {
    }

    public static boolean isAvailable() {
        ActivityManager am = (ActivityManager) Aplicacion.instance.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x30000;
    }
}
