/*
 * Collects source path strings and turns them into the array of path arguments for a FASP command,
 * dropping null or empty entries.
 */
package solrafen.faspmanager;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * File Paths stores file paths and builds the corresponding FASP syntax
 */
class FilePaths implements Serializable {
    private static final long serialVersionUID = -3482280078030106412L;
    private Vector<String> paths = new Vector<String>();

    FilePaths() {
    }

    void addPath(final String sourcePath) {
        // An empty path is stored as "/"; a null argument throws here because equals is called on
        // it.
        this.paths.add(sourcePath.equals("") ? "/" : sourcePath);
    }

    @Deprecated
    void addPaths(final List<String> sourcePath) {
        for (final String path : sourcePath) {
            this.paths.add(path.equals("") ? "/" : path);
        }
    }

    /**
     * @return FASP formatted paths
     */
    String[] buildCommand() {
        String[] files = new String[this.paths.size()];
        int i = 0;
        for (final String path : this.paths) {
            // Nulls or empties can only arrive by editing the vector returned from getPaths, since
            // addPath normalizes its input.
            if ((path != null) && (path.length() > 0)) {
                files[i++] = path;
            }
        }
        // Trims the array when entries were skipped, so no trailing null slots remain.
        if (i < this.paths.size()) {
            final String[] temp = new String[i];
            System.arraycopy(files, 0, temp, 0, i);
            files = temp;
        }
        return files;
    }

    void clear() {
        this.paths.clear();
    }

    Vector<String> getPaths() {
        return this.paths;
    }
}
