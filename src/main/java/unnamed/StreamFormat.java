package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A data format (such as JSON) that API clients read answers with and write requests with.
 */
public abstract class StreamFormat {

    public abstract StreamWriter createWriter(OutputStream outputStream, Charset charset);

    public abstract StreamReader createReader(InputStream inputStream);

    public abstract StreamReader createReader(InputStream inputStream, Charset charset);

    public abstract StreamReader createReader(Reader reader);

    public abstract StreamReader createReader(String string);
}
