package solrafen.faspmanager;

import solrafen.frameworks.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods in the faspmanager package.
 */
public final class Utils {
    /**
     * Returns a list of destination directories in Unix format for file transfer source locations.
     * @param loc The source items.
     * @return A list of destination directories in Unix format.
     */
    public static List<String> getDestDirUnixPaths(FileTransferLocation loc) {
        // With no paths, the result is just the root in Unix form. Otherwise there is one entry
        // per path: the root joined with that path's parent. Duplicates are kept.
        final List<String> result = new ArrayList<String>();
        if (loc.getPaths().isEmpty()) {
            result.add(FileUtils.toUnixPath(loc.getRootPath()));
        } else {
            for (String path : loc.getPaths()) {
                result.add(FileUtils.unixPathFromParts(new String[]{loc.getRootPath(), FileUtils.getParentPath(path)}));
            }
        }
        return result;
    }

    /** Private constructor to prevent instantiation. */
    private Utils() {
    }
}
