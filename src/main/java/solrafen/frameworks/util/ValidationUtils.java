/*
 * Static checks of settings; isPortValid accepts ports 1 to 65535 and rejects port 0.
 */
package solrafen.frameworks.util;

/**
 * Checks of settings.
 */
public final class ValidationUtils {
    /**
     * @return true for a port from 1 to 65535
     */
    public static boolean isPortValid(final int port) {
        return port >= 1 && port <= 65535;
    }

    private ValidationUtils() {
    }
}
