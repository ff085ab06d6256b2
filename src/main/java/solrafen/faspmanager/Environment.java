package solrafen.faspmanager;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings for where the fasp executables and port file live. Every setting is static and shared
 * by the whole process.
 */
public class Environment {

	private static String confFilePath = "";

	private static int defaultServerPort = 33101;

	private static String fasp1ScpPath = "";

	private static String fasp1SshPath = "";

	private static String fasp2AscpPath = "";

	private static String fasp2AscpStreamPath = "";

	private static int fileInfoLimit = 1000;

	private static final Logger LOGGER = LoggerFactory.getLogger(Environment.class);

	private static String portFileDirPath = "";

	private static String portFilePath = "";

	private static boolean unicodeSupportOn = false;

	public static String getConfFilePath() {
		return confFilePath;
	}

	public static int getDefaultServerPort() {
		return defaultServerPort;
	}

	/** Convenience. */
	private static boolean notEmpty(final String pPath) {
		// Null and "" both count as unset, so either one selects the platform default.
		return pPath != null && pPath.length() > 0;
	}

	public static String getFasp1ScpPath() {
		if (notEmpty(fasp1ScpPath)) {
			return fasp1ScpPath;
		}
		// Windows is checked first, then Mac. Any other OS gets the /opt/solrafen paths.
		if (MiscUtils.isWindows()) {
			return "C:/Program Files/Solrafen/FASP/bin/scp.solrafen.exe";
		}
		else if (MiscUtils.isMac()) {
			return "/Library/Solrafen/bin/scp.solrafen";
		}
		else {
			return "/opt/solrafen/bin/scp.solrafen";
		}
	}

	public static String getFasp1SshPath() {
		if (notEmpty(fasp1SshPath)) {
			return fasp1SshPath;
		}
		if (MiscUtils.isWindows()) {
			return "C:/Program Files/Solrafen/FASP/bin/ssh.solrafen.exe";
		}
		else if (MiscUtils.isMac()) {
			return "/Library/Solrafen/bin/ssh.solrafen";
		}
		else {
			return "/opt/solrafen/bin/ssh.solrafen";
		}
	}

	/** Path for the ascp executable used for fasp 2 transfers. */
	public static String getFasp2AscpPath() {
		if (notEmpty(fasp2AscpPath)) {
			return fasp2AscpPath;
		}
		if (MiscUtils.isWindows()) {
			return "C:/Program Files/Solrafen/FASP/bin/ascp.exe";
		}
		else if (MiscUtils.isMac()) {
			return "/Library/Solrafen/bin/ascp";
		}
		else {
			return "/opt/solrafen/bin/ascp";
		}
	}

	public static String getFasp2AscpStreamPath() {
		if (notEmpty(fasp2AscpStreamPath)) {
			return fasp2AscpStreamPath;
		}
		if (MiscUtils.isWindows()) {
			return "C:/Program Files/Solrafen/FASP/bin/ascp_stream.exe";
		}
		else if (MiscUtils.isMac()) {
			return "/Library/Solrafen/bin/ascp_stream";
		}
		else {
			return "/opt/solrafen/bin/ascp_stream";
		}
	}

	public static int getFileInfoLimit() {
		return fileInfoLimit;
	}

	public static String getPortFileDirPath() {
		if (notEmpty(portFileDirPath)) {
			return portFileDirPath;
		}
		// On Linux the default is /var/run/solrafen, not under /opt/solrafen like the executables.
		if (MiscUtils.isWindows()) {
			return "C:/Program Files/Solrafen/FASP/var/run/solrafen";
		}
		else if (MiscUtils.isMac()) {
			return "/Library/Solrafen/var/run/solrafen";
		}
		else {
			return "/var/run/solrafen";
		}
	}

	/**
	 * An explicit port file path wins. Otherwise the file name is appended to the resolved
	 * directory, e.g. "/var/run/solrafen/asperafaspmanager.optport" on Linux, so a directory set
	 * through setPortFileDirPath carries over.
	 */
	public static String getPortFilePath() {
		if (notEmpty(portFilePath)) {
			return portFilePath;
		}
		return (getPortFileDirPath() + "/asperafaspmanager.optport");
	}

	public static boolean isUnicodeSupportOn() {
		return unicodeSupportOn;
	}

	/**
	 * Logs the resolved paths, defaults included, not the raw fields. The conf file path, server
	 * port and file info limit are not logged.
	 */
	static void logSettings() {
		LOGGER.debug(
				"Environment:\n  scp path (fasp 1): " + getFasp1ScpPath() +
				"\n  ssh path (fasp 1): " + getFasp1SshPath() +
				"\n  scp path (fasp 2): " + getFasp2AscpPath() +
				"\n  ascp_stream path (fasp stream): " + getFasp2AscpStreamPath() +
				"\n  unicode: " + (isUnicodeSupportOn() ? "on" : "off"));
	}

	/** @param confFilePath
	 * Absolute local path to fasp conf file, null not allowed.
	 * Default value is used, if this method is not called.
	 * If this method is called with empty string, then
	 * fasp conf file will not be used.
	 * @deprecated */
	@Deprecated
	public static void setConfFilePath(String confFilePath) {
		// This is the only setter that converts the path before storing it; the other paths are
		// stored exactly as given. getConfFilePath has no platform fallback, so an empty value
		// stays empty.
		Environment.confFilePath = FileUtils.toUnixPath(confFilePath);
	}

	/** @param defaultServerPort
	 * Port for starting FASP server, default value 33101 is used,
	 * if this method is not called.
	 * See {@link <a href=Environment.html#setPortFilePath>Environment.setPortFilePath()</a>} */
	public static void setDefaultServerPort(int defaultServerPort) {
		// Stored as given, with no range check.
		Environment.defaultServerPort = defaultServerPort;
	}

	/** @param fasp1ScpPath
	 * Absolute local path to scp executable, null not allowed.
	 * Use forward slashes in Windows path.
	 * Default value is used, if this method is not called.
	 * If this method is called with empty string,
	 * default value is used. */
	public static void setFasp1ScpPath(String fasp1ScpPath) {
		Environment.fasp1ScpPath = fasp1ScpPath;
	}

	/** @param fasp1SshPath
	 * Absolute local path to ssh executable, null not allowed.
	 * Use forward slashes in Windows path.
	 * Default value is used, if this method is not called.
	 * If this method is called with empty string,
	 * default value is used. */
	public static void setFasp1SshPath(String fasp1SshPath) {
		Environment.fasp1SshPath = fasp1SshPath;
	}

	/** @param fasp2AscpStreamPath
	 * Absolute local path to ascp-stream executable, null not allowed.
	 * Use forward slashes in Windows path (e.g. "C:/Program Files/Solrafen/FASP/bin/ascp_stream.exe").
	 * Default value is used, if this method is not called.
	 * If this method is called with empty string,
	 * default value is used. */
	public static void setFasp2AscpStreamPath(String fasp2AscpStreamPath) {
		Environment.fasp2AscpStreamPath = fasp2AscpStreamPath;
	}

	/** @param fasp2ScpPath
	 * Absolute local path to scp executable, null not allowed.
	 * Use forward slashes in Windows path (e.g. "C:/Program Files/Solrafen/FASP/bin/ascp.exe").
	 * Default value is used, if this method is not called.
	 * If this method is called with empty string,
	 * default value is used. */
	public static void setFasp2ScpPath(String fasp2ScpPath) {
		// Sets the ascp path that getFasp2AscpPath returns.
		Environment.fasp2AscpPath = fasp2ScpPath;
	}

	/** @param fileInfoLimit
	 * Max allowed number of items in a FileInfo request.
	 * Default value 1000 is used, if this method is not called.  */
	public static void setFileInfoLimit(int fileInfoLimit) {
		// Stored as given, with no lower bound.
		Environment.fileInfoLimit = fileInfoLimit;
	}

	/** @param path
	 * Absolute local path to directory containing fasp port file.
	 * Use forward slashes also in Windows.
	 * Null not allowed.
	 * Default values are used, if this method is not called.
	 * If this method is called with empty string,
	 * default values are used. */
	public static void setPortFileDirPath(String path) {
		portFileDirPath = path;
	}

	/** @param path
	 * Absolute local path to fasp port file.  Use forward slashes also in Windows.
	 * Null not allowed.  Default values used, if this method is not called.
	 * If this method is called with empty string, default values are used.
	 * See {@link <a href=Environment.html#setDefaultServerPort>Environment.setDefaultServerPort()</a>} */
	public static void setPortFilePath(String path) {
		portFilePath = path;
	}

	public static void setUnicodeSupportOn(boolean unicodeSupportOn) {
		Environment.unicodeSupportOn = unicodeSupportOn;
	}
}
