/*
 * Lists the content protection modes. Each mode pairs a display name, which toString returns, with
 * the text it adds to the ascp "-o" option. DEFAULT is one shared, writable choice for all
 * callers.
 */
package solrafen.faspmanager;

/**
 * Defines the modes of content protection (encryption at rest) for transferred files.
 */
public enum ContentProtection {

	/**
	 * Files are stored as they are.
	 */
	OFF("Off", ""),

	/**
	 * Uploaded files are stored encrypted with the content protection password.
	 */
	ENCRYPT("Encrypt", "ContentProtection=encrypt"),

	/**
	 * Downloaded protected files are decrypted with the content protection password.
	 */
	DECRYPT("Decrypt", "ContentProtection=decrypt");

	/**
	 * Not final, so callers can change the default; it starts as OFF.
	 */
	public static ContentProtection DEFAULT = OFF;

	private final String description;

	private final String commandLineOption;

	ContentProtection(final String description, final String commandLineOption) {
		this.description = description;
		this.commandLineOption = commandLineOption;
	}

	/**
	 * @return the entry of the ascp "-o" option string; empty for OFF
	 */
	String getCommandLineOption() {
		// The stored text already holds its key. Overwrite differs: it stores only the value and
		// adds its key here.
		return commandLineOption;
	}

	@Override
	public String toString() {
		return description;
	}
}
