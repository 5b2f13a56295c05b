package unnamed;

/**
 * Folder names of the app's data, appended to the app directory (which has no trailing
 * separator: Aplicacion.getAppDirectory() + DIR_ROUTES). Implemented by the settings fragments.
 */
public interface AppConstants {

	String PATH_SEPARATOR = "/";
	String APP_FOLDER = "/oruxmaps";

	String DIR_ROUTES = "/tracklogs/";
	String TRACKS_FOLDER = "/tracklogs/";
	String DIR_OVER = "/overlay/";
	String DIR_DEM = "/dem/";
	String DIR_STYLES = "/mapstyles/";
	String DIR_CALIBRATION = "/mapfiles/";
	String DIR_PHOTOS = "/photos/";
	String PICTURES_DIR = "/photos/";
	String MEDIA_SUBDIR = "/photos/";
	String DIR_CURSOR = "/cursors/";
	String DIR_CUSTOM_WPTS = "/customwpts/";
	String DIR_CACHES = "/geocaches/";

	String BACKUP_DIR = "/backup/";
	String DB_DIR = "/backup/";
	String TEMP_DIR = "/temp/";
	String exportSubdir = "/export/";
	/** The preferences folder; its parent is the app directory. */
	String PREFERENCES_PATH = "/preferences/";
}
