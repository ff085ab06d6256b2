/*
 * Flattens an argument array into one command string. The string is rejected when it is longer
 * than the limit of the running system, which MiscUtils.isWindows chooses.
 */
package solrafen.frameworks.util;

/**
 * Helpers for commands that start processes.
 */
public final class ProcessUtils {
    /**
     * The longest command line Windows takes (CreateProcess).
     */
    static final int WINDOWS_COMMAND_LIMIT = 32767;

    /**
     * The longest single argument string Linux takes (MAX_ARG_STRLEN), which a command handed to a
     * shell as one string must fit in.
     */
    static final int POSIX_COMMAND_LIMIT = 131072;

    /**
     * Joins the arguments with spaces, quoting those that hold white space.
     *
     * @return the command as one string
     * @throws ProcessCommandLengthException if the string is longer than the system's limit
     */
    public static String commandStringFromArray(final String[] command) throws ProcessCommandLengthException {
        final StringBuilder sb = new StringBuilder();
        for (final String argument : command) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Any whitespace, including tabs, causes quoting; e.g. {"ascp", "my file"} gives ascp
            // "my file".
            if (argument.matches(".*\\s.*")) {
                sb.append('"').append(argument).append('"');
            } else {
                sb.append(argument);
            }
        }
        final int limit = MiscUtils.isWindows() ? WINDOWS_COMMAND_LIMIT : POSIX_COMMAND_LIMIT;
        // The check counts the whole joined string, including the added spaces and quotes. Every
        // system other than Windows gets the Linux limit.
        if (sb.length() > limit) {
            throw new ProcessCommandLengthException("The command is " + sb.length()
                    + " characters long, longer than the system limit of " + limit + ".");
        }
        return sb.toString();
    }

    private ProcessUtils() {
    }
}
