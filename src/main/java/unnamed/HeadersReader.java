/*
 * Reads an HTTP-style header block from an Okio source one line at a time, stopping at the first
 * empty line, with one byte budget shared by every line.
 */
package unnamed;

import okhttp3.Headers;
import okio.BufferedSource;

import java.io.IOException;

public final class HeadersReader
{
    public static final Companion Companion = new Companion();
    public final BufferedSource source;
    public long limit;

    public HeadersReader(final BufferedSource source) {
        this.source = source;
        // Each line's length is subtracted from this budget, so the block as a whole is bounded.
        // readUtf8LineStrict throws when no line break appears within the remaining limit.
        this.limit = 262144L;
    }

    public final Headers readHeaders() throws IOException {
        final Headers.Builder builder = new Headers.Builder();
        while (true) {
            final String line = this.readLine();
            if (line.length() == 0) {
                break;
            }
            builder.add(line);
        }
        return builder.build();
    }

    public final String readLine() throws IOException {
        final String line = this.source.readUtf8LineStrict(this.limit);
        this.limit -= line.length();
        return line;
    }

    public static final class Companion
    {
        public Companion() {
        }
    }
}
