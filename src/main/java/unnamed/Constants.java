package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/** Folders of the app's configuration. */
public class Constants {
	/** Folder, under the app directory, of the map configuration (custom online maps...). */
	public static final String CONFIG_DIR = "mapfiles";

	/** Folder where the legend pictures of the maps are copied. */
	public static final String legendsDir = Aplicacion.instance.getAppDirectory() + "/" + CONFIG_DIR + "/legends/";
}
