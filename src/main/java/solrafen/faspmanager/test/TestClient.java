package solrafen.faspmanager.test;

/**
 * @brief Abstract superclass of tests
 *
 */
public abstract class TestClient extends Thread
{
    /**
     * Runners poll until no test is RUNNING, so every subclass has to leave RUNNING eventually.
     */
    public enum State { RUNNING, SUCCESS, FAILURE };

    /**
     * @brief Initialize
     *
     */
    public TestClient()
    {
        // All test threads share this class name as their thread name.
        super(TestClient.class.getName());
    }

    /**
     * Get unique ID of test
     *
     * @return  Unique ID of test
     */
    abstract public String getCookie();

    /**
     * Get current test state
     *
     * @return  Current state of test
     */
    abstract public State getTestState();

    /**
     * @return The type of test subclass
     */
    abstract public TestType getType();
}
