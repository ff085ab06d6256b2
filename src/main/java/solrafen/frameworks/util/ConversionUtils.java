/*
 * Parses decimal text into a long or an int. For null, blank or malformed text it returns the
 * caller's fallback instead of throwing, and can log the rejected text at debug level.
 */
package solrafen.frameworks.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Number parsing with a fallback for text that is not a number.
 */
public final class ConversionUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConversionUtils.class);

    /**
     * @param text the text to parse; surrounding white space is ignored
     * @param fallback what is returned for null or text that is not an int
     * @param logFailure whether such text is logged
     */
    public static int intFromString(final String text, final int fallback, final boolean logFailure) {
        final long value = longFromString(text, fallback, logFailure);
        // A value that changes when cast is outside the int range, so it also gets the fallback;
        // e.g. "3000000000" parses as a long but returns the fallback.
        return value == (int) value ? (int) value : fallback;
    }

    /**
     * @param text the text to parse; surrounding white space is ignored
     * @param fallback what is returned for null or text that is not a long
     * @param logFailure whether such text is logged
     */
    public static long longFromString(final String text, final long fallback, final boolean logFailure) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            if (logFailure) {
                LOGGER.debug("Not a number: " + text);
            }
            return fallback;
        }
    }

    private ConversionUtils() {
    }
}
