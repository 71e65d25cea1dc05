/*
 * Hashing helpers for file bindings: a SHA-256 digest and its lower-case hex text.
 */
package soltenix.runtime.jvm.files;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class JvmFileBindingProducer {
    private JvmFileBindingProducer() {}

    /**
     * SHA-256 is a required JDK algorithm, so its absence is treated as an AssertionError.
     */
    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
