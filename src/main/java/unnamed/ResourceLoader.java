package unnamed;

import android.content.res.AssetManager;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files that ship in the app's assets into the app folder, where the rest of the app
 * reads them. Existing files are kept unless overwrite is set.
 */
public final class ResourceLoader {

	public static int load(boolean overwrite) {
		Aplicacion app = Aplicacion.instance;
		File dir = new File(app.getAppDirectory() + AppConstants.APP_FOLDER);
		AssetManager assets = app.getAssets();
		int copied = 0;
		String[] names;
		try {
			names = assets.list("");
		} catch (IOException e) {
			return 0;
		}
		if (names == null) return 0;
		for (String name : names) {
			File out = new File(dir, name);
			if (out.exists() && !overwrite) continue;
			try (InputStream in = assets.open(name)) {
				dir.mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) > 0) os.write(buf, 0, len);
				}
				copied++;
			} catch (IOException ignore) {
				// a folder of the assets, not a file
			}
		}
		return copied;
	}
}
