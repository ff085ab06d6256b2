package solrafen.faspmanager;

import java.util.List;

/**
 * FileTransferLocation is the location of the source or destination for a file
 * transfer. File and Server transfers can have multiple paths/files. If
 * declaring a source or destination that has multiple paths/files to be
 * transferred. Use the rootPath as the base of where the transfer will be
 * recursively compiled together.
 * <p>
 * ie addPath("/Users/username/Documents/folderOne");
 * addPath("/Users/username/Documents/folderTwo");
 * setRootPath("/Users/username/Documents/");
 */
public interface FileTransferLocation extends Location {
    /**
     * Add paths for the FileTransferLocation. If multiple files in the
     * FileTransferLocation will be transferred, add each path or file using
     * this function. The root path. The rootPath is for determining where
     * common recursion of ascp should happen. Assume that common roots of
     * pathes are where ascp recursion commands will happen.
     *
     * @param path to add to the Location object
     */
	public void addPath(String path);

    /**
     * Builds the paths for a FileTransferLocation in webService format
     *
     * @return webService formatted paths
     */
	public List<String> buildPaths();

	/**
	 * Gives the common base from which recursion over the added paths starts, as in the example
	 * above.
	 */
	public String buildRootPath();

	/**
	 * Removes every path added through addPath.
	 */
	public void clearPaths();

	public List<String> getPaths();

	public String getRootPath();

	/**
	 * Should be a common parent of all added paths, for example "/Users/username/Documents/" for
	 * both folders above.
	 */
	public void setRootPath(String rootPath);
}
