package unnamed;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Implemented by objects that can vend a {@link StateRegistry}.
 */
public interface StateRegistryHolder extends LifecycleOwner {

    /**
     * @return the {@link StateRegistry} where saved state of this object is read and written.
     */
    SavedStateRegistry getSavedStateRegistry();
}
