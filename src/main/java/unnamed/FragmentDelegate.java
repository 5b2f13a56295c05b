/*
 * Abstract FragmentBase subclass whose constructor null-checks the fragment after the superclass
 * has received it, since Java requires the super call first.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public abstract class FragmentDelegate extends FragmentBase {
    public FragmentDelegate(Fragment fragment, String contentType) {
        super(fragment, contentType);
        Intrinsics.checkNotNullParameter(fragment, "fragment");
    }
}
