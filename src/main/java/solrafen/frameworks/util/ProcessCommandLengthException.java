/*
 * A checked exception that ProcessUtils.commandStringFromArray throws when the joined command is
 * longer than the system's limit.
 */
package solrafen.frameworks.util;

/**
 * Thrown when a command line is longer than the system takes.
 */
public class ProcessCommandLengthException extends Exception {
    private static final long serialVersionUID = 4170260915361325563L;

    public ProcessCommandLengthException(final String message) {
        super(message);
    }
}
