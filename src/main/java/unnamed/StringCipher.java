package unnamed;

/**
 * Holder for the app's built-in encoded keys. No decoder is provided in this build: the encoded text
 * is handed back as it is, and a real key is given through the license key setting instead.
 */
public abstract class StringCipher {
    public static String decode(String encoded, String secret) {
        return encoded;
    }
}
