/*
 * Builds XML elements as plain strings; values go in unescaped, which lets elements built earlier
 * nest inside others.
 */
package solrafen.util;

/**
 * Helpers for writing XML text.
 */
public final class XMLUtils {
    /**
     * @return {@code <name>value</name>} with the value as it is, so that tags already built
     *         nest; a null value gives an empty element
     */
    public static String tag(final String name, final String value) {
        return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
    }

    private XMLUtils() {
    }
}
