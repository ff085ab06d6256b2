package solrafen.faspmanager.test;

/**
 * @brief Enum of test types, to easily distinguish between separate tests
 *
 */
public enum TestType
{
    STREAM,
    STREAM_SERVER_CANCEL,
    SIMPLE_FILE_UPLOAD;

    /**
     * @brief Look up a test type by its name; null if none matches.
     *
     */
    static TestType fromString(String s)
    {
        // Compares against constant names exactly, case included. A null or unknown name gives
        // null.
        for (TestType type : TestType.values())
            if (type.toString().equals(s))
                return type;

        return null;
    }
}
