package unnamed;

import android.content.Context;

import com.bumptech.glide.Glide;

/** Base of the app's image-loader module: it registers extra loaders and decoders. */
public abstract class AppGlideModule {

	public AppGlideModule() {
	}

	/** Whether modules declared in the manifest are read too. */
	public boolean isManifestParsingEnabled() {
		return true;
	}

	public void registerComponents(Context context, Glide glide, Registry registry) {
	}
}
