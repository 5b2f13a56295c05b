package group.pals.android.lib.ui.filechooser.services;

/**
 * Stand-in for android-filechooser's IFileProvider: what the chooser lets the user pick.
 */
public interface IFileProvider {

    enum FilterMode {
        FilesOnly, DirectoriesOnly, FilesAndDirectories, AnyDirectories
    }
}
