package unnamed;

import androidx.fragment.app.Fragment;

/** Base of helpers bound to a fragment and a content type. */
public abstract class FragmentBase {

	public final Fragment fragment;
	public final String contentType;

	public FragmentBase(Fragment fragment, String contentType) {
		this.fragment = fragment;
		this.contentType = contentType;
	}
}
