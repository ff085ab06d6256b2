/*
 * Lists how a transfer treats a file that already exists at the destination. Each mode pairs a
 * display name, which toString returns, with the value for the ascp "-o" option. DEFAULT is one
 * shared, writable choice.
 */
package solrafen.faspmanager;

/**
 * Defines what a transfer does with a file that already exists at the destination.
 */
public enum Overwrite {

	/**
	 * The existing file is always replaced.
	 */
	ALWAYS("Always", "always"),

	/**
	 * The existing file is replaced only if it differs from the source.
	 */
	DIFFERENT("If different", "diff"),

	/**
	 * The existing file is never replaced.
	 */
	NEVER("Never", "never");

	/**
	 * Not final, so callers can change the default; it starts as DIFFERENT.
	 */
	public static Overwrite DEFAULT = DIFFERENT;

	private final String description;

	private final String commandLineValue;

	Overwrite(final String description, final String commandLineValue) {
		this.description = description;
		this.commandLineValue = commandLineValue;
	}

	/**
	 * @return the entry of the ascp "-o" option string, e.g. "Overwrite=diff"
	 */
	String getCommandLineOption() {
		// Only the value is stored, so the key is prefixed here on every call.
		return "Overwrite=" + commandLineValue;
	}

	@Override
	public String toString() {
		return description;
	}
}
