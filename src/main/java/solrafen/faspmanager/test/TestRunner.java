/*
 * Drives a batch of upload tests end to end: main reads optional positional arguments, and start
 * writes one random source file per iteration, starts a SimpleFileUploadTestServer and registers
 * one SimpleFileUploadTest per file with it. After a startup delay the clients are launched one by
 * one at a fixed interval. The runner then polls every test's state until none is RUNNING, stops
 * the FASP manager and prints a final line per test. The server must be started and given its
 * tests before any client thread starts.
 */
package solrafen.faspmanager.test;

import solrafen.faspmanager.FaspManager;
import solrafen.frameworks.util.MiscUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

/**
 * @brief Run concurrent and sequential tests
 *
 */
public class TestRunner
{
    // Defaults; can be overwritten from the command line
    private static String DEFAULT_HOST = "10.0.108.22";
    private static String DEFAULT_USER = "transfer_user";
    private static String DEFAULT_PASSWORD = "PASSWORD_PLACEHOLDER";
    private static int DEFAULT_ITERATIONS = 3;
    private static int DEFAULT_DELAY_MS = 10000;                            // Let server start up before sending clients
    private static int DEFAULT_INTERVAL_MS = 5000;

    // File transfer paths
    private static String SOURCE_PATH = "/tmp/source/";
    private static String DESTINATION_PATH = "/tmp/destination/";

    // Test settings
    private static boolean RUN_SIMPLE_FILE_UPLOAD_TEST = true;

    private LinkedList<TestServer> mServers;
    private LinkedList<TestClient> mTests;

    private String host;
    private String user;
    private String password;
    private int iterations;
    private int delayMs;
    private int intervalMs;

    /**
     * @brief Parse command-line arguments
     *
     */
    public static void main(String[] args) throws Exception
    {
        // Use user-specified settings, or parse command-line arguments and use those instead
        String host = DEFAULT_HOST;
        String user = DEFAULT_USER;
        String password = DEFAULT_PASSWORD;
        int delayMs = DEFAULT_DELAY_MS;
        int iterations = DEFAULT_ITERATIONS;
        int intervalMs = DEFAULT_INTERVAL_MS;

        // Arguments are positional, and host, user and password are taken only together, so with
        // one or two arguments every default stays in place.
        if (args.length >= 3)
        {
            host = args[0];
            user = args[1];
            password = args[2];
        }

        if (args.length >= 4)
            iterations = Integer.valueOf(args[3]);

        if (args.length >= 5)
            intervalMs = Integer.valueOf(args[4]);

        // The command-line order is iterations, interval, delay, unlike the constructor's
        // iterations, delay, interval; a non-numeric value makes Integer.valueOf throw out of
        // main.
        if (args.length >= 6)
            delayMs = Integer.valueOf(args[5]);

        System.out.println("TTT host: " + host);
        System.out.println("TTT user: " + user);
        System.out.println("TTT password: ********");
        System.out.println("TTT delay before test start (ms): " + delayMs);
        System.out.println("TTT iterations (number of tests to run): " + iterations);
        System.out.println("TTT interval between test starts (ms): " + intervalMs);
        System.out.println("TTT source dir (for file transfers): " + SOURCE_PATH);
        System.out.println("TTT destination path (for file transfers): " + DESTINATION_PATH);
        System.out.println("=================================================");

        new TestRunner(host, user, password, iterations, delayMs, intervalMs).start();
    }

    public TestRunner(String host, String user, String password, int iterations, int delayMs, int intervalMs)
    {
        mServers = new LinkedList<TestServer>();
        mTests = new LinkedList<TestClient>();

        this.host = host;
        this.user = user;
        this.password = password;
        this.iterations = iterations;
        this.delayMs = delayMs;
        this.intervalMs = intervalMs;
    }

    /**
     * @brief Randomly generate files for file transfer
     *
     */
    private void generateSourceFiles() throws IOException
    {
        System.out.println("TTT Generating files");

        // A failed mkdirs is only logged; writing into a missing source directory then throws
        // IOException out of start.
        if (!(new File(SOURCE_PATH).exists()) && !(new File(SOURCE_PATH).mkdirs()))
            System.out.println("TTT Failed to create directory " + SOURCE_PATH);

        if (!(new File(DESTINATION_PATH).exists()) && !(new File(DESTINATION_PATH).mkdirs()))
            System.out.println("TTT Failed to create directory " + DESTINATION_PATH);

        // File i is SOURCE_PATH followed by i, relying on the trailing slash, so with 3 iterations
        // the files are /tmp/source/0, /tmp/source/1 and /tmp/source/2, each overwritten on every
        // run.
        for (int i = 0; i < iterations; i++)
        {
            File file = new File(SOURCE_PATH + i);
            FileWriter fw = new FileWriter(file);
            // The remainder keeps each file below one million characters, and each written
            // character is reduced modulo 256.
            int numChars = MiscUtils.genRandNum() % 1000000;

            for (int x = 0; x < numChars; x++)
                fw.write(MiscUtils.genRandNum() % (1 << 8));

            fw.close();
        }
    }

    /**
     * @brief Set up simple file upload tests
     *
     */
    private void initializeSimpleFileUploadTests()
    {
        if (!RUN_SIMPLE_FILE_UPLOAD_TEST) return;

        System.out.println("TTT Starting SimpleFileUploadTestServer");

        // The server is started before its tests are added, and its loop stops only once its
        // startup window has passed and none of its tests is RUNNING.
        SimpleFileUploadTestServer s = new SimpleFileUploadTestServer();
        s.start();
        mServers.add(s.getServer());

        // Test i uploads SOURCE_PATH + i.
        for (int i = 0; i < iterations; i++)
        {
            // Every test shares the one destination directory, and each gets its own cookie from
            // SimpleFileUploadTest's counter.
            TestClient test = new SimpleFileUploadTest(host, user, password, new String[] { SOURCE_PATH + i },
                    DESTINATION_PATH);
            s.addTest(test);
            mTests.add(test);
        }
    }

    /**
     * @brief Start up test server and run tests
     *
     */
    private void start() throws Exception
    {
        generateSourceFiles();
        initializeSimpleFileUploadTests();
        System.out.println("TTT Waiting for " + delayMs + " ms");
        // With defaults the first client starts 10000 ms after setup and later ones every 5000 ms,
        // so three tests start at 10 s, 15 s and 20 s, and the runner waits another 5 s after the
        // last.
        Thread.sleep(delayMs);

        System.out.println("TTT Starting tests");

        for (TestClient test : mTests)
        {
            test.start();
            Thread.sleep(intervalMs);
        }

        System.out.println("TTT Waiting for tests to finish");

        // Wait for all tests to finish
        boolean done = false;
        // Each pass sets done and clears it on the first RUNNING test found, so the loop ends only
        // in a pass where no client and no server-registered test is still RUNNING.
        while (!done)
        {
            done = true;

            for (TestClient t : mTests)
                if (t.getTestState() == TestClient.State.RUNNING)
                {
                    done = false;
                    break;
                }

            for (TestServer s : mServers)
                for (TestClient t : s.getTests())
                    if (t.getTestState() == TestClient.State.RUNNING)
                    {
                        done = false;
                        break;
                    }

            // Tests that have not succeeded are reported on every pass, so a test still running
            // shows up again every 5 s until it settles.
            for (TestClient t : mTests)
                if (t.getTestState() != TestClient.State.SUCCESS)
                    System.out.println("TTT C | " + t.getCookie() + " | " + t.getType() + " | " + t.getTestState());

            for (TestServer s : mServers)
                for (TestClient t : s.getTests())
                   if (t.getTestState() != TestClient.State.SUCCESS)
                       System.out.println("TTT S | " + t.getCookie() + " | " + t.getType() + " | " + t.getTestState());

            Thread.sleep(5000);
        }

        // The shared manager singleton is stopped only after every polled state has left RUNNING;
        // the report below then shows each test once.
        FaspManager.getSingleton().stop();

        // Print test results
        for (TestClient t : mTests)
            System.out.println("TTT C | " + t.getCookie() + " | " + t.getType() + " | " + t.getTestState());

        for (TestServer s : mServers)
            for (TestClient t : s.getTests())
                System.out.println("TTT S | " + t.getCookie() + " | " + t.getType() + " | " + t.getTestState());
    }
}
