package org.mapsforge.map.reader.header;

/**
 * Stand-in for mapsforge 0.3's FileOpenResult: whether a map file could be opened, and why not.
 */
public class FileOpenResult {

    public static final FileOpenResult SUCCESS = new FileOpenResult(true, null);

    private final boolean success;
    private final String errorMessage;

    private FileOpenResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public FileOpenResult(String errorMessage) {
        this(false, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
