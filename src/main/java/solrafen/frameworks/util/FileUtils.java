/*
 * Turns backslashes into '/' and joins or splits paths on that separator. Both path methods
 * normalize their input first, so mixed separators are accepted.
 */
package solrafen.frameworks.util;

/**
 * Path helpers that work on Unix style paths ('/' separated).
 */
public final class FileUtils {
    /**
     * @return the path with every backslash turned into '/'; null stays null
     */
    public static String toUnixPath(final String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    /**
     * Joins the parts with single '/' separators. Empty parts are skipped, and the first part
     * keeps a leading '/'. For example {"/dest/", "/src/dir"} gives "/dest/src/dir".
     */
    public static String unixPathFromParts(final String[] parts) {
        final StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            part = toUnixPath(part);
            if (part == null) {
                continue;
            }
            if (sb.length() > 0) {
                // Leading slashes are stripped from every part after the first, so {"a", "//b"}
                // gives "a/b". A part that held only slashes becomes empty and is skipped.
                part = part.replaceAll("^/+", "");
            }
            if (part.length() == 0) {
                continue;
            }
            // A separator is added only when the text so far does not end in one. A part's
            // trailing '/' is therefore not doubled, and the last part's trailing '/' is kept.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * @return the path up to its last '/': "a/b/c" gives "a/b", "/c" gives "/", and "c" gives ""
     */
    public static String getParentPath(final String path) {
        final String unixPath = toUnixPath(path);
        // Unlike toUnixPath, this method does not pass a null path through, so the path must be
        // non-null.
        final int index = unixPath.lastIndexOf('/');
        if (index < 0) {
            return "";
        }
        return index == 0 ? "/" : unixPath.substring(0, index);
    }

    private FileUtils() {
    }
}
