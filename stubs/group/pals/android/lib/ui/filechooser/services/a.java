package group.pals.android.lib.ui.filechooser.services;

/**
 * Stand-in for android-filechooser's minified names: a.a_2 is the filter mode enum
 * (IFileProvider.FilterMode).
 */
public class a {

    public enum a_2 {
        FilesOnly, DirectoriesOnly, FilesAndDirectories, AnyDirectories
    }
}
