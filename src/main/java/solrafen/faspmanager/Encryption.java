/*
 * Maps each fasp encryption mode to a GUI label, a management API value, a SOAP value, a
 * command-line option and a cipher name. Lookups scan the constants in declaration order and
 * return the first match, falling back to DEFAULT, so the declaration order decides which mode
 * wins when several share a value.
 */
package solrafen.faspmanager;

/**
 * Defines encryption modes for fasp, with GUI description, management API value and
 * command line option.
 */
public enum Encryption {

	/**
	 * AES-128 cipher.
	 */
	AES128("AES-128", "Yes", "AES-128",  "",   "aes-128"),

	/**
	 * AES-192 cipher.
	 */
	AES192("AES-192", "Yes",       "",   "", "aes-192"),

	/**
	 * AES-256 cipher.
	 */
	AES256("AES-256", "Yes",       "",   "", "aes-256"),

	/**
	 * No data encryption.
	 */
	NONE("Off",           "No", "None", "-T",         "");

	public static Encryption DEFAULT = AES128;

	static Encryption fromMgmtValue(final String mgmtValue) {
		return fromMgmtValue(mgmtValue, null);
	}

	/**
	 * Without a cipher, "Yes" resolves to AES128 because it is declared first, and passing
	 * "aes-256" narrows the match to AES256. If nothing matches, an AssertionError is thrown when
	 * assertions are enabled; otherwise DEFAULT is returned.
	 */
	static Encryption fromMgmtValue(final String mgmtValue, final String cipher) {
		for (final Encryption encryption : values()) {
			if (encryption.mgmtValue.equals(mgmtValue) && (cipher == null || cipher.equals(encryption.cipherValue))) {
				return encryption;
			}
		}
		assert (false) : mgmtValue;
		return DEFAULT;
	}

	/**
	 * soapValue must not be null, since equals is called on it. "None" gives NONE, and an unknown
	 * value gives DEFAULT.
	 */
	public static Encryption fromSoap(final String soapValue) {
		for (final Encryption option : Encryption.values()) {
			if (soapValue.equals(option.soapValue))
				return option;
		}
		return DEFAULT;
	}

	final String commandLineOption;

	private final String description;

	final String mgmtValue;

	public final String soapValue;

	private final String cipherValue;

	Encryption(final String description, final String mgmtValue, final String soapValue, final String commandLineOption, final String cipherValue) {
		this.description = description;
		this.mgmtValue = mgmtValue;
		this.soapValue = soapValue;
		this.commandLineOption = commandLineOption;
		this.cipherValue = cipherValue;
	}

	public String cipherValue() {
		return cipherValue;
	}

	@Override
	public String toString() {
		return description;
	}
}
