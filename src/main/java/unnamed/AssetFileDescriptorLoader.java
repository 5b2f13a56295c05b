/*
 * Specializes AssetLoader for asset file descriptors: it reports AssetFileDescriptor as its
 * resource type, opens one through AssetManager.openFd and closes it on request.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;

public class AssetFileDescriptorLoader extends AssetLoader {
	public AssetFileDescriptorLoader(AssetManager assetManager, String fileName) {
		super(assetManager, fileName);
	}

	@Override
	public Class getResourceClass() {
		return AssetFileDescriptor.class;
	}

	@Override
	public void closeResource(Object data) throws IOException {
		// The cast comes first, so passing anything other than an AssetFileDescriptor throws
		// ClassCastException before close is reached.
		closeDescriptor((AssetFileDescriptor) data);
	}

	public void closeDescriptor(AssetFileDescriptor data) throws IOException {
		data.close();
	}

	@Override
	public AssetFileDescriptor openDescriptor(AssetManager assetManager, String path) throws IOException {
		return assetManager.openFd(path);
	}
}
