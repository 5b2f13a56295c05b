package group.pals.android.lib.ui.filechooser.utils.history;

/**
 * Stand-in for android-filechooser's History: the folders visited in the chooser.
 */
public interface History {
}
