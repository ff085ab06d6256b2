/*
 * Static helpers whose only shared state is one random generator: random numbers, operating system
 * checks based on the os.name property, and reversible XOR and Base64 text scrambling. Both
 * scrambling directions build their key the same way.
 */
package solrafen.frameworks.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

/**
 * Small helpers: random numbers, the operating system, and password scrambling.
 */
public final class MiscUtils {
    private static final Random RANDOM = new SecureRandom();

    /**
     * Mixed into the key, so that an empty key still changes the text.
     */
    private static final String SALT = "solrafen";

    /**
     * @return a random int from 0 to Integer.MAX_VALUE - 1
     */
    public static int genRandNum() {
        // nextInt's bound is exclusive, which is why the range stops one short of
        // Integer.MAX_VALUE; the result is never negative.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    private static String osName() {
        // A missing property gives "", which matches neither Windows nor Mac, so isPosix returns
        // true.
        return System.getProperty("os.name", "");
    }

    public static boolean isWindows() {
        return osName().startsWith("Windows");
    }

    public static boolean isMac() {
        return osName().startsWith("Mac");
    }

    /**
     * Every system but Windows counts as POSIX.
     */
    public static boolean isPosix() {
        // Mac systems therefore count as POSIX as well.
        return !isWindows();
    }

    /**
     * XORs the text's UTF-8 bytes with the key's and encodes the result in Base64, so that the
     * text does not stand in plain form. It is no encryption: whoever knows the key gets the text
     * back with {@link #unscramble(String, String)}.
     */
    public static String scramble(final String text, final String key) {
        return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), key));
    }

    /**
     * Reverses {@link #scramble(String, String)} with the same key.
     */
    public static String unscramble(final String text, final String key) {
        return new String(xor(Base64.getDecoder().decode(text), key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(final byte[] data, final String key) {
        // The salt keeps k non-empty whatever the key, so the modulo below never divides by zero.
        // The key bytes repeat every k.length bytes of data.
        final byte[] k = (SALT + key).getBytes(StandardCharsets.UTF_8);
        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // XOR is its own inverse: applying the same k twice restores the data, which is how
            // unscramble reverses scramble.
            result[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return result;
    }

    private MiscUtils() {
    }
}
