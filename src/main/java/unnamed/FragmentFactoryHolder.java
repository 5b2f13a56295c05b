package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Crea Fragments por nombre de clase y da acceso a sus vistas.
 */
public abstract class FragmentFactoryHolder {
	/**
	 * Delegates to Fragment.instantiate, which builds the fragment from its class name and sets
	 * args as its arguments.
	 */
	public Fragment instantiateFragment(Context context, String className, Bundle args) {
		return Fragment.instantiate(context, className, args);
	}
	public abstract View findViewById(int resId);
	public abstract boolean isViewAttached();
}
