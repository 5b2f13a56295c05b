package unnamed;

/**
 * An XML document that could not be read; the message tells where.
 */
public class XmlParseException extends RuntimeException {
    public XmlParseException(Throwable cause) {
        super(cause);
    }

    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
