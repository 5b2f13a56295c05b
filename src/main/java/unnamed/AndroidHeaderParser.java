package unnamed;

/** The Android graphics backend's HeaderParser. */
public class AndroidHeaderParser extends HeaderParser {
	public AndroidHeaderParser() {
	}
}
