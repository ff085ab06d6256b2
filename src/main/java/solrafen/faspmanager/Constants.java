package solrafen.faspmanager;

/**
 * Defines constants used in FASPManager
 */
public final class Constants {

	/**
	 * Default ports for the HTTP and DNAT proxy settings.
	 */
	public static final int DEFAULT_HTTP_PROXY_PORT = 3128;
	public static final int DEFAULT_DNAT_PROXY_PORT = 9092;

}
