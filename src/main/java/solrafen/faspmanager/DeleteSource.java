package solrafen.faspmanager;

/**
 * Defines modes for deletion of source files and empty directories.
 */
public enum DeleteSource {

	/**
	 * delete source files. Do not delete directories along the way, even if
	 * empty.
	 */
	FILES("Files", "--remove-after-transfer"),

	/**
	 * Delete empty directories.  Note that the transfer must include files in
	 * order for empty directories to be deleted.  After the transfer, only the
	 * empty directories that would have been populated by the transfer are
	 * deleted (optionally controlled by filters).
	 */
	EMPTY_DIRECTORIES("Empty directories", "--remove-empty-directories"),

	/**
	 * delete all source files and directories, including directories already
	 * empty before transfer.
	 */
	FILES_AND_DIRECTORIES("Files and directories", "--remove-after-transfer", "--remove-empty-directories"),

	/**
	 * delete no source files and directories.
	 */
	OFF("Off", (String[]) null);           // "null" avoids javac warning: "non-varargs call of varargs method with inexactargument type"

	/**
	 * Not final, so any caller can replace the default; it starts as OFF.
	 */
	public static DeleteSource DEFAULT = OFF;

	/**
	 * Holds the ascp flags for this mode. For OFF this is null rather than an empty array, so code
	 * that adds these options must check for null first.
	 */
	final String[] commandLineOptions;
	private final String description;

	/**
	 * Each mode passes zero or more ascp flags. FILES_AND_DIRECTORIES passes both flags used by
	 * the other two modes.
	 */
	DeleteSource(final String description, final String ... commandLineOption) {
		this.description = description;
		commandLineOptions = commandLineOption;
	}

	@Override
	public String toString() {
		return description;
	}
}
