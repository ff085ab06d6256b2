/*
 * Maps numeric exit codes from two generations of fasp transfers to a user-facing description and
 * a flag saying whether the failure is worth retrying. Each constant carries a fasp 1 code and a
 * fasp 2 code. The two lookup methods scan the constants in declaration order and return the first
 * one whose code matches, or NOT_FOUND. Codes 0 through 35 are identical in both generations, and
 * the numbering diverges only after that.
 */
package solrafen.faspmanager;

/**
 * Defines standard fasp error codes and messages with additional information.
 */
public enum FaspError {
	/**
	 * NOT_FOUND uses -1 for both codes, so looking up -1 returns it as a real match as well as the
	 * fallback.
	 */
	NOT_FOUND("Internal error", -1, -1, false),
	NO_ERROR("No error", 0, 0, false),
	FASP_PROTO("fasp error", 1, 1, false),
	SCP("ascp error", 2, 2, false),
	AMBIGUOUS_TARGET("Target incorrectly specified", 3, 3, false),
	NO_SUCH_FILE("No such file or directory", 4, 4, false),
	NO_PERMS("Insufficient permissions", 5, 5, false),
	NOT_DIR("Target must be a directory", 6, 6, false),
	IS_DIR("A directory with the same name exists at the destination", 7, 7, false),
	USAGE("Incorrect usage of the ascp command", 8, 8, false),
	LIC_DUP("Duplicate license", 9, 9, false),
	LIC_RATE_EXCEEDED("Target rate exceeds the licensed limit", 10, 10, false),
	INTERNAL_ERROR("Unexpected internal error", 11, 11, false),
	TRANSFER_ERROR(
			"Error establishing SSH connection.  Check SSH port setting and firewall.",
			12, 12, true),
	TRANSFER_TIMEOUT(
			"Timed out establishing SSH connection.  Check SSH port setting and firewall.",
			13, 13, true),
	CONNECTION_ERROR(
			"Error establishing UDP connection.  Check fasp port setting and firewall.",
			14, 14, true),
	CONNECTION_TIMEOUT(
			"Timeout establishing data connection.  Check fasp port setting and firewall.",
			15, 15, true),
	/**
	 * From DISK_WRITE onward, most constants carry fasp 1 code -2. AUTHORIZATION and UNDEFINED
	 * take fasp 1 codes 36 and 37 but fasp 2 codes 37 and 50, so the two numbering schemes part
	 * here.
	 */
	CONNECTION_LOST("Connection lost", 16, 16, true), RCVR_SEND_ERROR(
			"Network failure - receiver cannot send feedback", 17, 17, true), RCVR_RECV_ERROR(
			"Network failure - receiver cannot receive UDP data", 18, 18, true), AUTH(
			"Authentication failure", 19, 19, false), NOTHING("Nothing to transfer",
			20, 20, false), NOT_REGULAR("Cannot transfer special file", 21, 21, false), FILE_TABLE_OVR(
					"File table overflow", 22, 22, true), TOO_MANY_FILES(
					"Too many files open", 23, 23, true), FILE_TOO_BIG(
					"The file is too large for the file system", 24, 24, false), NO_SPACE_LEFT(
					"The disk is full", 25, 25, false), READ_ONLY_FS(
					"The file system is read only", 26, 26, false), SOME_FILE_ERRS(
					"Some files had errors", 27, 27, false), CANCELLED("Canceled by user", 28, 28, false), LIC_NOLIC(
					"License not found or no permission to access", 29, 29, false), LIC_EXPIRED(
					"License expired", 30, 30, false), SOCK_SETUP("Failed to set up socket", 31, 31, false), OUT_OF_MEMORY(
					"Out of memory", 32, 32, true), THREAD_SPAWN("Failed to spawn thread",
					33, 33, true), UNAUTHORIZED("Authorization denied", 34, 34, false), DISK_READ(
					"Disk read failed", 35, 35, true), DISK_WRITE("Disk write failed", -2,
					36, true), AUTHORIZATION("Authorization failed", 36, 37, true), LIC_ILLEGAL(
					"Operation not permitted by license", -2, 38, false), PEER_ABORTED_SESSION(
					"Remote peer terminated session", -2, 39, true), DATA_TRANSFER_TIMEOUT(
					"Data transfer stalled", -2, 40, true), BAD_PATH(
					"Invalid destination path", -2, 41, false), ALREADY_EXISTS(
					"File or directory already exists", -2, 42, false), STAT_FAILS(
					"Failed to get file properties", -2, 43, false), PMTU_BRTT_ERROR(
					"UDP session initiation error", -2, 44, true), BWMEAS_ERROR(
					"Bandwidth measurement error", -2, 45, true), VLINK_ERROR(
					"Virtual link erorr", -2, 46, false), CONNECTION_ERROR_HTTP(
					"Error establishing HTTP connection.  Check HTTP port setting and firewall.",
					-2, 47, true), FILE_ENCRYPTION_ERROR(
					"File encryption or decryption error - e.g. corrupt file", -2, 48, false), FILE_DECRYPTION_ERROR(
					"File decryption error - bad passphrase", -2, 49, false), UNDEFINED(
					"Internal error", 37, 50, false);

	/**
	 * Several constants share fasp 1 code -2, so fromFasp1Code(-2) returns DISK_WRITE, the first
	 * one declared. Fasp 1 code 36 gives AUTHORIZATION, and code 37 gives UNDEFINED.
	 */
	static FaspError fromFasp1Code(final int code) {
		for (final FaspError error : values())
			if (error.fasp1Code == code)
				return error;
		return NOT_FOUND;
	}

	/**
	 * Fasp 2 codes are distinct across the constants, so each code maps to exactly one error. For
	 * example, 36 gives DISK_WRITE, and 14 gives CONNECTION_ERROR, which is retryable.
	 */
	static FaspError fromFasp2Code(final int code) {
		for (final FaspError error : values())
			if (error.fasp2Code == code)
				return error;
		return NOT_FOUND;
	}

	public final String description;

	final int fasp1Code;

	final int fasp2Code;

	/**
	 * True for failures such as CONNECTION_LOST, DATA_TRANSFER_TIMEOUT or OUT_OF_MEMORY, and false
	 * for ones such as NO_PERMS, AUTH or LIC_EXPIRED.
	 */
	public final boolean retryable;

	FaspError(final String description, final int fasp1Code, final int fasp2Code, final boolean retryable) {
		this.description = description;
		this.fasp1Code = fasp1Code;
		this.fasp2Code = fasp2Code;
		this.retryable = retryable;
	}


}
