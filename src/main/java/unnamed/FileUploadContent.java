package unnamed;

import java.io.File;

/**
 * The content of an upload: a local file and its MIME type.
 */
public class FileUploadContent {
    public final String type;
    public final File file;

    public FileUploadContent(String type, File file) {
        this.type = type;
        this.file = file;
    }
}
