package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypting cipher for password-protected KMZ files: AES (ECB, PKCS5 padding) with the first 16
 * bytes of the password's SHA-256 as key. getCipher gives null when the platform lacks AES.
 */
public class CipherFactory {
    private final String password;

    public CipherFactory(String password) {
        this.password = password != null ? password : "";
    }

    public Cipher getCipher() {
        return getCipher(Cipher.DECRYPT_MODE);
    }

    /** The same cipher for mode: Cipher.ENCRYPT_MODE writes what getCipher() reads. */
    public Cipher getCipher(int mode) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[16];
            System.arraycopy(hash, 0, key, 0, key.length);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
