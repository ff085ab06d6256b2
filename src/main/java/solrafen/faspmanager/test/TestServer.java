/*
 * Keeps a list of tests and, on its own thread, initializes the FASP manager singleton, polls the
 * tests every 500 ms and stops the manager once none is RUNNING; the list also lets event handlers
 * look a test up by cookie.
 */
package solrafen.faspmanager.test;

import solrafen.faspmanager.FaspManager;

import java.util.ArrayList;

/**
 * @brief Server that starts and stops file transfer manager when all tests are finished
 *
 */
class TestServer
{
    // Stores all tests that we are running
    private final ArrayList<TestClient> mTests = new ArrayList<TestClient>();

    /**
     * @brief Worker server loop thread
     *
     */
    private class ServerLoop implements Runnable
    {
        private boolean done = false;
        private int mStartupTimeMs = 5000;

        @Override
        public void run()
        {
            long startTimeMs = System.currentTimeMillis();

            try
            {
                FaspManager fm = FaspManager.getSingleton();
                fm.init();

                // The loop runs at least mStartupTimeMs even when no test is RUNNING, giving
                // addTest a window after start; a test added after the loop exits is never polled.
                while (!done || (System.currentTimeMillis() - startTimeMs) < mStartupTimeMs)
                {
                    Thread.sleep(500);

                    done = true;
                    for (TestClient t : mTests)
                        if (t.getTestState() == TestClient.State.RUNNING)
                        {
                            done = false;
                            break;
                        }
                }

                FaspManager.getSingleton().stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    void addTest(TestClient pTest)
    {
        mTests.add(pTest);
    }

    /**
     * Returns the first test whose cookie equals the given one, or null when none does.
     */
    TestClient findTestByCookie(String cookie)
    {
        for (TestClient t : mTests)
            if (t.getCookie().equals(cookie))
                return t;

        return null;
    }

    public ArrayList<TestClient> getTests()
    {
        return mTests;
    }

    void start()
    {
        new Thread(new ServerLoop()).start();
    }
}
