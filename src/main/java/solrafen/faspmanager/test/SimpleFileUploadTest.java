package solrafen.faspmanager.test;

import solrafen.faspmanager.Environment;
import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileTransferJob;
import solrafen.faspmanager.FileTransferJobOrder;
import solrafen.faspmanager.FileTransferListener;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.Job;
import solrafen.faspmanager.LocalFileTransferLocation;
import solrafen.faspmanager.Proxy;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.faspmanager.XferParams;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.PrintUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @brief Test simple file upload between a single source and a single destination
 *
 */
public class SimpleFileUploadTest extends TestClient
{
    /**
     * Only main uses this, to point the manager at the transfer binary.
     */
    private static final String ASCP_PATH = "C:/Program Files (x86)/Solrafen/Enterprise Server/bin/ascp.exe";

    // Set up expected sequence of results
    static final ArrayList<HashMap<String, String>> expectedResults;
    static
    {
        // Shared with SimpleFileUploadTestServer, which builds its own checker over the same list,
        // so both sides expect the same four events.
        expectedResults = new ArrayList<HashMap<String, String>>();                         // Expected result sequence
        HashMap<String, String> entry;

        entry = new HashMap<String, String>();
        entry.put("Event", "SESSION_START");             // Should start
        expectedResults.add(entry);

        entry = new HashMap<String, String>();
        entry.put("Event", "RATE_MODIFICATION");         // Should update from initial default rate to user specified target
        expectedResults.add(entry);

        entry = new HashMap<String, String>();
        entry.put("Event", "FILE_STOP");                 // Should finish transfer
        expectedResults.add(entry);

        entry = new HashMap<String, String>();
        entry.put("Event", "SESSION_STOP");              // Should succeed
        expectedResults.add(entry);
    }

    // Files to transfer
    private String[] sourcePaths;
    private String destinationPath;

    // Current test state
    private State state = State.RUNNING;

    // Used to create a result sequence checker
    private ResultsChecker resultsChecker;

    // The first word flags the type of test
    private String cookie;
    /**
     * Shared by all instances. Each constructor takes the next id, starting at 0.
     */
    private static long lastId = 0;

    // Connection info
    private String host, user, password;

    public SimpleFileUploadTest(String host, String user, String password, String[] sourcePaths, String destinationPath)
    {
        this.host = host;
        this.user = user;
        this.password = password;
        this.sourcePaths = sourcePaths;
        this.destinationPath = destinationPath;
        // The cookie is "<type> <id>", e.g. "SIMPLE_FILE_UPLOAD 0". The server splits it at the
        // space to pick out its test type, then looks up the full cookie to find this test, so ids
        // must stay unique.
        this.cookie = getType() + " " + (lastId++);
        resultsChecker = new ResultsChecker(expectedResults, "CCC");
    }

    @Override
    public String getCookie()
    {
        return cookie;
    }

    @Override
    public State getTestState()
    {
        return state;
    }

    @Override
    public TestType getType()
    {
        return TestType.SIMPLE_FILE_UPLOAD;
    }

    // Handles events forwarded by the file transfer listener
    public void handleFileSessionEvent(FileTransferSession.Event event, FileTransferSession session)
    {
        // Only accept events for this class, and from our session cookie
        if (session.isOtherInitiated() || !session.getCookie().equals(cookie)) return;

        // Throughput
        long rate = 0;
        // A zero elapsed time would divide by zero, so the rate stays 0 then. Example: 1,000,000
        // bytes over 2,000 ms gives 8,000,000 * 1000 / 2000 = 4,000,000 bits/s.
        if (session.getTotalElapsedMs() != 0)
        {
            // bytes * 8 -> bits, * 1000 to fix ms vs s
            rate = (session.getTotalTransferredBytes() * 8 * 1000) / session.getTotalElapsedMs();
        }

        // Debug info
        System.out.println("CCC Event: " + event +
                " | Cookie: " + session.getCookie() +
                " | Elapsed: " + PrintUtils.timePeriodStringFromSeconds(session.getTotalElapsedMs() / 1000) +
                " | Sent: " + PrintUtils.stringFromSize(session.getTotalTransferredBytes()) +
                " | Rate: " + PrintUtils.stringFromRate(rate));

        // result to compare
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Event", event.toString());
        resultsChecker.processResult(result);

        try
        {
            // Either terminal event ends the test. SESSION_ERROR always yields FAILURE, even if
            // every expected event was seen.
            if (event == FileTransferSession.Event.SESSION_STOP || event == FileTransferSession.Event.SESSION_ERROR)
            {
                FaspManager fm = FaspManager.getSingleton();
                // Removing the listener keeps events after the terminal one from reaching this
                // test.
                fm.removeListener(mListener);

                // Determine result
                if (resultsChecker.seenAllExpected() && event == FileTransferSession.Event.SESSION_STOP)
                    state = State.SUCCESS;
                else
                {
                    System.out.println("CCC Error: " + session.getErrDescription());
                    state = State.FAILURE;
                }

                System.out.println("CCC Test result: " + state);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        // TestClient creates the thread without a Runnable target, so this call does nothing.
        super.run();

        try
        {
            FaspManager fm = FaspManager.getSingleton();

            // The listener is registered before the job is submitted, so no early event such as
            // SESSION_START is missed.
            fm.addListener(mListener);

            // Source files
            LocalFileTransferLocation localSourceFiles = new LocalFileTransferLocation();
            for (String path : sourcePaths)
                localSourceFiles.addPath(path);

            // Destination host
            RemoteFileTransferLocation remoteDestination = new RemoteFileTransferLocation(host, user, password);
            remoteDestination.addPath(destinationPath);

            // Create transfer parameters
            XferParams xferParams = new XferParams();
            xferParams.cookie = cookie;
            // The RATE_MODIFICATION event is expected to move the rate to this target.
            xferParams.targetRateKbps = 100;

            // Proxy parameters
            xferParams.proxy = new Proxy();
            xferParams.proxy.host = "proxy-host.example";
            xferParams.proxy.username = "transfer_user";
            xferParams.proxy.password = "PASSWORD_PLACEHOLDER";
            xferParams.proxy.port = 9091;
            xferParams.proxy.secure = false;

            // Create job order
            FileTransferJobOrder order = new FileTransferJobOrder(localSourceFiles, remoteDestination, xferParams);

            // Create job
            FileTransferJob job = new FileTransferJob(order);

            // Submit job
            fm.submitJob(job);

            // Check job state and print session error code if we get one
            if (job.getState() == Job.State.ERROR)
            {
                // Only an error already set when submitJob returns is caught here. Failures during
                // the transfer arrive later as SESSION_ERROR events.
                System.out.println(job.getSession().getErrDescription());
                state = State.FAILURE;
            }
            // Note that upon a successful run, this function doesn't print anything to the console since the job is
            // asynchronous.
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @brief Run this test
     *
     */
    public static void main(String[] args) throws Exception
    {
        // Set before the server thread initializes the manager.
        if (MiscUtils.isWindows()) Environment.setFasp2ScpPath(ASCP_PATH);

        SimpleFileUploadTestServer s = new SimpleFileUploadTestServer();
        s.start();

        // Gives the server thread time to initialize the manager before the upload is submitted.
        // This fixed wait is the only synchronization.
        Thread.sleep(2000);

        SimpleFileUploadTest test;

        // Five arguments give host, user, password, one source path and destination. Three or four
        // use default paths, and fewer use built-in defaults.
        if (args.length >= 5)
            test = new SimpleFileUploadTest(args[0], args[1], args[2], new String[] { args[3] }, args[4]);
        else if (args.length >= 3)
            test = new SimpleFileUploadTest(args[0], args[1], args[2], new String[] { "/tmp/source/1" }, "/tmp/destination");
        else
            test = new SimpleFileUploadTest("10.0.108.10", "transfer_user", "PASSWORD_PLACEHOLDER", new String[] { "C:/Temp/test" }, "/");

        // Registering before start() lets the server find this test by cookie as soon as its first
        // event arrives.
        s.addTest(test);
        test.start();
    }

    /**
     * Receive file transfer events
     */
    private class FileTransferListenerImpl implements FileTransferListener
    {
        @Override
        public void fileSessionEvent(FileTransferSession.Event pEvent, FileTransferSession pSession)
        {
            handleFileSessionEvent(pEvent, pSession);
        }
    }
    /**
     * Field initializers run before the constructor body, so this exists by the time run()
     * registers it.
     */
    private final FileTransferListenerImpl mListener = new FileTransferListenerImpl();
}
