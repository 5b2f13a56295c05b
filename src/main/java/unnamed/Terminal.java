package unnamed;

import java.io.Serializable;

/**
 * The information field of an APRS packet: the text after the ':' of the header. Its first
 * character is the data type identifier ('!', '=', '/', '@' positions, '>' status, ':' message...).
 */
public class Terminal implements Serializable {
    public final String body;

    public Terminal(String body) {
        this.body = body;
    }

    /** The data type identifier, or ' ' for an empty field. */
    public char getTypeCode() {
        return body == null || body.isEmpty() ? ' ' : body.charAt(0);
    }

    @Override
    public String toString() {
        return body;
    }
}
