package unnamed;

import com.obdera.oruxmaps.AppContextHolder;
import com.obdera.oruxmaps.Aplicacion;

/** Binds the running application to the holder that code without a context reads it from. */
public final class ApplicationBinder {

	public static void bind() {
		AppContextHolder.provider.initApplication(Aplicacion.instance);
	}
}
