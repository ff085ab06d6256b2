/*
 * Runs whole transfer jobs through the FaspManager singleton, with both ascp paths pointing at the
 * program in stubs/ and the manager started once for the class. Each test instance gets its own
 * cookie. Two Recorders listening on the manager split that cookie's events into the sending
 * session, made from the submitted job, and the receiving session, which is marked as
 * other-initiated. Tests write files in a temporary folder, submit an upload or download, wait on
 * events or job states with FaspManagerTest.await, then check files, counters and error codes.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static solrafen.faspmanager.FaspManagerTest.await;

import solrafen.faspmanager.FileTransferSession.Event;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each transfer job through FaspManager and the ascp stand-in in stubs/.
 */
public class TransferTest {

    /**
     * Absolute, so the ascp path set in Environment doesn't depend on the working directory.
     */
    private static final String ASCP = new File("stubs/ascp").getAbsolutePath();

    /** Records the events of this test's transfers on one side: sending (false) or receiving (true). */
    class Recorder implements FileTransferListener {
        /**
         * Synchronized because events arrive on the manager's threads while the test thread reads
         * them.
         */
        final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
        final boolean otherInitiated;
        /**
         * The last matching session seen; volatile because the test thread reads it.
         */
        volatile FileTransferSession session;

        Recorder(final boolean otherInitiated) {
            this.otherInitiated = otherInitiated;
        }

        @Override
        public void fileSessionEvent(final Event event, final FileTransferSession s) {
            // Filters on side and on the enclosing test's cookie, so sessions left by other tests
            // or belonging to the other side are ignored.
            if (s.isOtherInitiated() == otherInitiated && s.getCookie().equals(cookie)) {
                session = s;
                events.add(event);
            }
        }

        void await(final Event event) {
            FaspManagerTest.await(() -> events.contains(event));
        }

        int count(final Event event) {
            // Counts over a copy: frequency iterates, and a synchronized list's iterator isn't
            // locked, while the copy is taken under the list's lock.
            return Collections.frequency(new ArrayList<Event>(events), event);
        }
    }

    /** Records the names of the FileInfos added to and removed from a session's list. */
    static class FileInfoRecorder implements FileInfoListListener {
        final List<String> added = Collections.synchronizedList(new ArrayList<String>());
        final List<String> removed = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void fileAdded(final FileTransferSession session, final FileInfo file) {
            added.add(file.getName());
        }

        @Override
        public void fileRemoved(final FileTransferSession session, final FileInfo file) {
            removed.add(file.getName());
        }

        @Override
        public void fileUpdated(final FileTransferSession session, final FileInfo file) {
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FaspManager fm = FaspManager.getSingleton();
    /**
     * nanoTime makes the cookie differ between test instances, which the Recorders' filter relies
     * on.
     */
    private final String cookie = "cookie " + System.nanoTime();
    private final Recorder sending = new Recorder(false);
    private final Recorder receiving = new Recorder(true);

    @BeforeClass
    public static void startManager() throws Exception {
        // Both FASP versions run the same program; the manager is started here once and shared by
        // every test.
        Environment.setFasp2ScpPath(ASCP);
        Environment.setFasp1ScpPath(ASCP);
        FaspManager.getSingleton().init();
    }

    @AfterClass
    public static void stopManager() {
        FaspManager.getSingleton().stop();
        // Clears the paths so later test classes don't launch this program.
        Environment.setFasp2ScpPath("");
        Environment.setFasp1ScpPath("");
    }

    @After
    public void removeListeners() {
        fm.removeListener(sending);
        fm.removeListener(receiving);
    }

    private File file(final String name, final int size) throws Exception {
        final byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable for a given size.
        new Random(size).nextBytes(data);
        final File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private XferParams params(final int rateKbps) {
        final XferParams params = new XferParams();
        params.targetRateKbps = rateKbps;
        // The cookie ties the job's sessions to this test's Recorders.
        params.cookie = cookie;
        return params;
    }

    /** An upload of the files into the directory, listed with the directory as root. */
    private static FileTransferJobOrder upload(final File directory, final XferParams params, final File... files) {
        final LocalFileTransferLocation source = new LocalFileTransferLocation();
        for (final File file : files) {
            source.addPath(file.getPath());
        }
        final RemoteFileTransferLocation destination = new RemoteFileTransferLocation("localhost", "bob", "secret");
        // Only the destination root is set, so files land directly in the directory under their
        // own names.
        destination.setRootPath(directory.getPath());
        return new FileTransferJobOrder(source, destination, params);
    }

    private FileTransferJob submit(final FileTransferJobOrder order) throws Exception {
        // Listeners are added before submitting so no early event is missed.
        fm.addListener(sending);
        fm.addListener(receiving);
        final FileTransferJob job = new FileTransferJob(order);
        fm.submitJob(job);
        return job;
    }

    /** Starts an upload of 100000 bytes at 40 kbps, which lasts 20 s, and waits for it to begin. */
    private FileTransferJob startSlowUpload(final File big, final File destination) throws Exception {
        // At 40 kbps, 100000 bytes are 800000 bits and take 20 s, which leaves time to act on the
        // transfer while it runs.
        final FileTransferJob job = submit(upload(destination, params(40), big));
        // Waits for the first file to start, so the transfer is under way.
        sending.await(Event.FILE_START);
        return job;
    }

    private static void awaitState(final Job job, final Job.State state) {
        // Polls because the state changes on the manager's threads.
        await(() -> job.getState() == state);
    }

    private static void assertSameContent(final File expected, final File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void uploadReportsEachEventOnceAndCopiesTheFiles() throws Exception {
        final File a = file("a", 20000);
        final File b = file("b", 5000);
        final File destination = folder.newFolder("dest");
        final XferParams params = params(400);
        params.preCalculateJobSize = true;
        final FileTransferJobOrder order = upload(destination, params, a, b);
        final FileInfoRecorder fileInfos = new FileInfoRecorder();
        final Recorder jobListener = new Recorder(false);
        // A listener given to the job; the comparison below expects it to see the same events as
        // the sending Recorder.
        final FileTransferJob job = new FileTransferJob(order, jobListener);
        // The session exists before submitting, so the FileInfo listener is added in time to see
        // both files added.
        final FileTransferSession session = (FileTransferSession) job.getSession();
        session.addListener(fileInfos);
        fm.addListener(sending);
        fm.addListener(receiving);
        fm.submitJob(job);
        jobListener.await(Event.SESSION_STOP);

        assertEquals(Job.State.DONE, job.getState());
        // Connecting, session start, the initial rate and the first file start come first, and the
        // session stop comes last.
        assertEquals(Arrays.asList(Event.CONNECTING, Event.SESSION_START, Event.RATE_MODIFICATION, Event.FILE_START),
                jobListener.events.subList(0, 4));
        assertTrue(jobListener.events.contains(Event.PROGRESS));
        assertEquals(Event.SESSION_STOP, jobListener.events.get(jobListener.events.size() - 1));
        assertEquals(2, jobListener.count(Event.FILE_START));
        assertEquals(2, jobListener.count(Event.FILE_STOP));
        assertEquals(jobListener.events, sending.events);

        assertSameContent(a, new File(destination, "a"));
        assertSameContent(b, new File(destination, "b"));
        // 20000 plus 5000 bytes; with preCalculateJobSize set, the source size and file count are
        // checked as well.
        assertEquals(25000, session.getTotalWrittenBytes());
        assertEquals(25000, session.getSourceSizeBytes());
        assertEquals(2, session.getSourceFileCount());
        assertEquals(2, session.getCompletedFileCount());
        assertEquals(Session.State.FINISHED, session.getState());
        assertTrue(session.getTotalElapsedMs() > 0);
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), fileInfos.added);
        final List<FileInfo> files = session.getFileInfoList();
        assertEquals(2, files.size());
        assertEquals(20000, files.get(0).getWrittenBytes());
        // The FileInfo list keeps submission order, so index 1 is b.
        assertEquals(100, files.get(1).getProgressPct());
        assertEquals(TransferUnitInfo.State.FINISHED, files.get(1).getState());
    }

    @Test
    public void downloadCopiesTheRemoteFile() throws Exception {
        final File remote = file("remote.bin", 3000);
        final File destination = folder.newFolder("local");
        final RemoteFileTransferLocation source = new RemoteFileTransferLocation("localhost", "bob", "secret");
        source.addPath(remote.getPath());
        final LocalFileTransferLocation local = new LocalFileTransferLocation();
        // The destination path ends with a slash, and the file arrives inside that directory under
        // its remote name.
        local.addPath(destination.getPath() + "/");
        final FileTransferJob job = submit(new FileTransferJobOrder(source, local, params(10000)));
        awaitState(job, Job.State.DONE);

        assertSameContent(remote, new File(destination, "remote.bin"));
        assertFalse(job.getOrder().isUpload());
    }

    @Test
    public void fasp1UploadSpeaksVersion1() throws Exception {
        final File a = file("a", 1000);
        final File destination = folder.newFolder("dest");
        final XferParams params = params(10000);
        // The version comes from the params, and the session reports it afterwards.
        params.faspVersion = Version.FASP1;
        final FileTransferJob job = submit(upload(destination, params, a));
        awaitState(job, Job.State.DONE);

        assertSameContent(a, new File(destination, "a"));
        assertEquals(Version.FASP1, job.getSession().getFaspVersion());
        assertEquals(100, ((FileTransferSession) job.getSession()).getProgressPct());
    }

    @Test
    public void missingSourceFailsTheFileAndTheSession() throws Exception {
        final File missing = new File(folder.getRoot(), "missing");
        final FileTransferJob job = submit(upload(folder.newFolder("dest"), params(10000), missing));
        awaitState(job, Job.State.ERROR);

        final int fileError = sending.events.indexOf(Event.FILE_ERROR);
        // The file's error event must come before the session's.
        assertTrue(fileError >= 0 && fileError < sending.events.indexOf(Event.SESSION_ERROR));
        final FileTransferSession session = (FileTransferSession) job.getSession();
        assertEquals(FaspError.NO_SUCH_FILE, session.getErrCode());
        assertEquals(1, session.getErrorFileCount());
        assertEquals(FaspError.NO_SUCH_FILE, session.getFileInfoList().get(0).getErrCode());
    }

    @Test
    public void cancelStopsASlowTransfer() throws Exception {
        final File big = file("big", 100000);
        final File destination = folder.newFolder("dest");
        final FileTransferJob job = startSlowUpload(big, destination);
        // Cancels while the 20 s transfer runs; the session error follows.
        job.cancel();
        sending.await(Event.SESSION_ERROR);

        assertEquals(FaspError.CANCELLED, job.getSession().getErrCode());
        // Shorter than the source: the transfer stopped partway, or it left no file, whose
        // length() is 0.
        assertTrue(new File(destination, "big").length() < big.length());
    }

    @Test
    public void setRateSpeedsUpASlowTransferAndTheReceivingSideIsSeen() throws Exception {
        final File big = file("big", 100000);
        final File destination = folder.newFolder("dest");
        final FileTransferJob job = startSlowUpload(big, destination);
        // Waiting for the receiving side's file start makes sure its session is recorded before it
        // is read.
        receiving.await(Event.FILE_START);

        final Session other = receiving.session;
        assertTrue(fm.getSessions().contains(other));
        assertEquals(job.getSession().getCookie(), other.getCookie());
        // The two sides share the cookie but are separate Session objects.
        assertNotSame(job.getSession(), other);

        // At 40000 kbps the 800000 bits take about 20 ms, so the rest of the file finishes almost
        // at once.
        assertTrue(job.setRate(40000, 0, Policy.FIXED, Priority.HIGH));
        // The second rate event follows the one sent at start, which the first test shows.
        await(() -> sending.count(Event.RATE_MODIFICATION) == 2 && job.getSession().getInstantRateKbps() == 40000);
        awaitState(job, Job.State.DONE);
        receiving.await(Event.SESSION_STOP);
        assertSameContent(big, new File(destination, "big"));
        assertEquals(Session.State.FINISHED, other.getState());
        // A finished receiving session later leaves the manager's list.
        await(() -> !fm.getSessions().contains(other));
    }

    @Test
    public void submitJobOrderUsesTheSessionFactory() throws Exception {
        final File a = file("a", 1000);
        final File destination = folder.newFolder("dest");
        final List<Session> created = new ArrayList<Session>();
        // A factory that records each session it builds from an order, while creation by class
        // goes to the default factory.
        fm.setSessionFactory(new SessionFactory() {
            public Session createSession(final JobOrder order) {
                final Session session = new FileTransferSession(order);
                created.add(session);
                return session;
            }

            public Session createSession(final Class<? extends Session> sessionClass) {
                return new DefaultSessionFactory().createSession(sessionClass);
            }
        });
        fm.addListener(sending);
        try {
            final Session session = fm.submitJobOrder(upload(destination, params(10000), a));
            assertEquals(Arrays.asList(session), created);
            await(session::isFinished);
            assertEquals(Session.State.FINISHED, session.getState());
            assertSameContent(a, new File(destination, "a"));
        } finally {
            // The default factory is restored even on failure, since the manager is shared.
            fm.setSessionFactory(new DefaultSessionFactory());
        }

        final XferParams invalid = params(10000);
        // A minimum rate of 20000 above the 10000 target makes the order invalid.
        invalid.minimumRateKbps = 20000;
        final Session rejected = new FileTransferSession(upload(destination, invalid, a));
        try {
            fm.submitSession(rejected);
            fail("submitted an invalid order");
        } catch (final FaspManagerException e) {
            // The rejected session carries USAGE and the params' validation message.
            assertEquals(FaspError.USAGE, rejected.getErrCode());
            assertEquals(invalid.getValidationError(), rejected.getErrDescription());
        }
    }

    @Test
    public void authorizerAllowsAndDeniesTheReceivingSide() throws Exception {
        final File a = file("a", 1000);
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        try {
            // Runs once allowing and once denying; the folder name includes the flag, so the two
            // folders differ.
            for (final boolean allow : new boolean[] { true, false }) {
                fm.setAuthorizer(session -> {
                    asked.add(session.getCookie());
                    return allow;
                });
                final XferParams params = params(10000);
                params.token = "token";
                final FileTransferJob job = submit(upload(folder.newFolder("dest" + allow), params, a));
                awaitState(job, allow ? Job.State.DONE : Job.State.ERROR);
                // Each job asks the authorizer once, with the job's cookie, which gives two calls
                // in all.
                assertEquals(params.cookie, asked.get(asked.size() - 1));
                if (!allow) {
                    assertEquals(FaspError.UNAUTHORIZED, job.getSession().getErrCode());
                }
            }
        } finally {
            // Both settings are reset because later tests share the manager.
            fm.setAuthorizer(null);
            fm.enableAuthorization(false);
        }
        assertEquals(2, asked.size());
    }

    @Test
    public void ascpThatCannotStartOrExitsEarlyFailsTheJob() throws Exception {
        Environment.setFasp2ScpPath(new File(folder.getRoot(), "no-ascp").getPath());
        try {
            final FileTransferJob job = submit(upload(folder.newFolder("dest"), params(10000), file("a", 10)));
            // A program that can't be launched fails the job during submitJob, before any process
            // runs, with only a session error event.
            assertEquals(Job.State.ERROR, job.getState());
            assertEquals(FaspError.INTERNAL_ERROR, job.getSession().getErrCode());
            assertEquals(Arrays.asList(Event.SESSION_ERROR), sending.events);

            // /bin/false starts but exits with code 1 without reporting an end, which also fails
            // the job.
            Environment.setFasp2ScpPath("/bin/false");
            final FileTransferJob exits = submit(upload(folder.newFolder("dest2"), params(10000), file("b", 10)));
            awaitState(exits, Job.State.ERROR);
            assertEquals("ascp exited with code 1 before reporting its end", exits.getSession().getErrDescription());
        } finally {
            // Restores the program for the rest of the class.
            Environment.setFasp2ScpPath(ASCP);
        }
    }

    @Test
    public void stopEndsARunningTransfer() throws Exception {
        final File big = file("big", 100000);
        final FileTransferJob job = startSlowUpload(big, folder.newFolder("dest"));
        // stop() fails the running job as cancelled and empties the job and session lists before
        // it returns, so no waiting is needed.
        fm.stop();
        try {
            assertEquals(Job.State.ERROR, job.getState());
            assertEquals(FaspError.CANCELLED, job.getSession().getErrCode());
            assertTrue(fm.getJobs().isEmpty());
            assertTrue(fm.getSessions().isEmpty());
        } finally {
            // Restarts the manager, since startManager ran only once for the class.
            fm.init();
        }
    }

    @Test
    public void fileInfoLimitDropsTheOldest() throws Exception {
        final File[] files = { file("a", 10), file("b", 10), file("c", 10) };
        final FileInfoRecorder fileInfos = new FileInfoRecorder();
        // With a limit of 2, adding the third FileInfo drops the first.
        Environment.setFileInfoLimit(2);
        try {
            final FileTransferJob job = new FileTransferJob(upload(folder.newFolder("dest"), params(10000), files));
            ((FileTransferSession) job.getSession()).addListener(fileInfos);
            fm.submitJob(job);
            awaitState(job, Job.State.DONE);

            final List<FileInfo> kept = ((FileTransferSession) job.getSession()).getFileInfoList();
            assertEquals(Arrays.asList(files[1].getPath(), files[2].getPath()),
                    Arrays.asList(kept.get(0).getName(), kept.get(1).getName()));
            assertEquals(Arrays.asList(files[0].getPath()), fileInfos.removed);
        } finally {
            // Restores the limit the other tests use.
            Environment.setFileInfoLimit(1000);
        }
    }
}
