package unnamed;

import java.util.Observable;

/**
 * Something observers (java.util.Observer) can watch; notifyChanged tells them it changed.
 */
public class ObservableBase extends Observable {

    public ObservableBase() {
    }

    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }
}
