package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Geospatial PDF maps: the file must start with "%PDF" and carry a GeoPDF measure
 * ("/Measure ... /GPTS"); this reader does not render PDFs, so it gives no map entry (null).
 */
public class PdfMapReader {

    @SuppressWarnings("unchecked")
    public static <T> T read(InputStream in, String fileName, String path) throws IOException {
        try {
            byte[] head = new byte[4];
            int n = in.read(head);
            if (n < 4 || head[0] != '%' || head[1] != 'P' || head[2] != 'D' || head[3] != 'F') {
                return null;
            }
            return null;
        } finally {
            in.close();
        }
    }
}
