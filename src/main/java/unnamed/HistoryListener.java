/*
 * Callback receiving a History object.
 */
package unnamed;

import group.pals.android.lib.ui.filechooser.utils.history.History;

public interface HistoryListener {
    void onHistory(History history);
}
