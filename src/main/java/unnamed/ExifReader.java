package unnamed;

import android.media.ExifInterface;

import java.io.IOException;

/** The EXIF data of a picture file: its tags and embedded thumbnail. */
public class ExifReader extends ExifInterface {
	public ExifReader(String path) throws IOException {
		super(path);
	}
}
