package solrafen.util;

/**
 * Helpers for writing XML text.
 */
public final class XMLUtils {
    /**
     * @return {@code <name>value</name>} with the value's markup characters escaped; a null value
     *         gives an empty element
     */
    public static String tag(final String name, final String value) {
        final String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    private XMLUtils() {
    }
}
