package solrafen.faspmanager.test;

import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileTransferListener;
import solrafen.faspmanager.FileTransferSession;

import java.util.HashMap;

/**
 * @brief Server for SimpleFileUploadTest
 *
 */
public class SimpleFileUploadTestServer implements FileTransferListener
{
    // Server under which everything runs
    private TestServer mServer;

    // Each test requests that a certain pattern is matched. We don't have a default pattern because
    // it depends on the individual test.
    private HashMap<TestClient, ResultsChecker> testToResultsHash;

    // Keep track of the state of each test
    private HashMap<TestClient, TestClient.State> testToStateHash;

    public SimpleFileUploadTestServer()
    {
        mServer = new TestServer();
        testToResultsHash = new HashMap<TestClient, ResultsChecker>();
        testToStateHash = new HashMap<TestClient, TestClient.State>();
    }

    /**
     * Every test starts as RUNNING. Each gets its own checker over the shared expected list,
     * separate from the client's checker.
     */
    public void addTest(TestClient pTest)
    {
        this.testToStateHash.put(pTest, TestClient.State.RUNNING);
        this.testToResultsHash.put(pTest, new ResultsChecker(SimpleFileUploadTest.expectedResults, "SSS"));
        mServer.addTest(pTest);
    }

    /**
     * This listener sees both sides' events. It handles only sessions initiated by the other side
     * whose cookie type prefix names this test type; the client side handles its own sessions.
     */
    @Override
    public void fileSessionEvent(FileTransferSession.Event event, FileTransferSession session)
    {
        // Only accept events for this class, and from other session cookies
        // The cookie is a string of the form [type] [id], so we split at the space to get the type
        if (!session.isOtherInitiated() || !session.getCookie().split(" ")[0].equals(getType().toString())) return;

        // Now that we know that this session is ours, get the current test
        TestClient test = mServer.findTestByCookie(session.getCookie());

        // A null test means the cookie has the right type but belongs to no test registered here,
        // so the event is dropped.
        if (test != null)
        {
            // result to compare
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Event", event.toString());
            testToResultsHash.get(test).processResult(result);
        }

        // Only a terminal event settles the state, and SESSION_ERROR always records FAILURE.
        try
        {
            // After we are done with this transfer, check that we have seen all the necessary events
            // If we haven't finished yet or if this isn't our session, do nothing
            if (test != null && (event == FileTransferSession.Event.SESSION_STOP || event == FileTransferSession.Event.SESSION_ERROR))
            {
                // Determine result
                if (testToResultsHash.get(test).seenAllExpected() && event == FileTransferSession.Event.SESSION_STOP)
                    testToStateHash.put(test, TestClient.State.SUCCESS);
                else
                {
                    System.out.println("SSS Error: " + session.getErrDescription());
                    testToStateHash.put(test, TestClient.State.FAILURE);
                }

                // This state lives only in this map. The client's own getTestState is not changed.
                System.out.println("SSS Test result: " + testToStateHash.get(test));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public TestServer getServer()
    {
        return mServer;
    }

    public TestType getType()
    {
        return TestType.SIMPLE_FILE_UPLOAD;
    }

    /**
     * @brief Run this test server
     *
     */
    public static void main(String[] args)
    {
        new SimpleFileUploadTestServer().start();
    }

    /**
     * The listener is added before mServer.start, which initializes the manager on its own thread,
     * so no event is missed.
     */
    public void start()
    {
        // Start receiving events
        FaspManager.getSingleton().addListener(this);

        // Start FASP manager
        mServer.start();
    }
}
