package unnamed;

import androidx.lifecycle.ViewModel;

/**
 * The app's view models: state kept across the recreation of a screen.
 */
public class BaseViewModel extends ViewModel {
    public BaseViewModel() {
    }
}
