package unnamed;

import androidx.fragment.app.Fragment;

/**
 * The message embeds the fragment's toString() output.
 */
public final class NoTargetFragmentException extends FragmentDelegate {
    
    /**
     * Reported when a {@link Fragment} requests its target fragment.
     *
     * @param fragment the fragment that is getting its target.
     */
    public NoTargetFragmentException(Fragment fragment) {
        super(fragment, "Attempting to get target fragment from fragment " + fragment);
    }
}
