/*
 * Tests the FaspManager singleton over a real loopback connection: start, stop and restart with a
 * port file, and how messages written straight to the management port create, fail or drop
 * sessions. A message is a version line, header lines of name and value, and a blank line that
 * ends it. Every test shares the one manager, so reset() stops it and restores the settings a test
 * may change.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaspManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Waits up to 30 s for the condition. */
    public static void await(final BooleanSupplier condition) {
        // Polls every 20 ms and fails after 30 s, so a condition that never holds ends the test
        // instead of hanging it.
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void reset() {
        // Stops the manager so each test starts from a stopped singleton.
        FaspManager.getSingleton().stop();
        FaspManager.getSingleton().setManagementPortPublic(false);
        Environment.setPortFilePath("");
    }

    @Test
    public void initStopAndInitAgainWritingThePortFile() throws Exception {
        final FaspManager fm = FaspManager.getSingleton();
        final File portFile = new File(folder.getRoot(), "run/manager.port");
        Environment.setPortFilePath(portFile.getPath());
        fm.setManagementPortPublic(true);

        final int port = fm.init();
        assertTrue(fm.isRunning());
        assertEquals(Environment.getDefaultServerPort(), port);
        // The port file holds only the decimal port, with no line break.
        assertEquals("" + port, new String(Files.readAllBytes(portFile.toPath()), "UTF-8"));

        fm.stop();
        assertFalse(fm.isRunning());
        // A restarted manager binds the same default port again.
        assertEquals(port, fm.init());
        assertTrue(fm.isRunning());
    }

    @Test
    public void droppedConnectionFailsItsSession() throws Exception {
        final FaspManager fm = FaspManager.getSingleton();
        final List<FileTransferSession> failed = Collections.synchronizedList(new ArrayList<FileTransferSession>());
        final FileTransferListener listener = (event, session) -> {
            if (event == FileTransferSession.Event.SESSION_ERROR) {
                failed.add(session);
            }
        };
        fm.addListener(listener);
        // init() returns the management port, so the socket connects to the manager it has just
        // started.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), fm.init())) {
            final OutputStream out = socket.getOutputStream();
            out.write("FASPMGR 2\nType: INIT\nCookie: dropped\nOperation: Transfer\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Once the session exists, leaving the block closes the socket; the assertions below
            // expect that drop to fail the session with INTERNAL_ERROR and remove it.
            await(() -> fm.getSession("dropped") != null);
        } finally {
            // Waits inside finally so the listener stays added until the failure arrives.
            await(() -> !failed.isEmpty());
            fm.removeListener(listener);
        }
        assertTrue(failed.get(0).isOtherInitiated());
        assertEquals(FaspError.INTERNAL_ERROR, failed.get(0).getErrCode());
        assertTrue(fm.getSessions().isEmpty());
    }

    @Test
    public void streamMessageWithNoSessionIsDropped() throws Exception {
        final FaspManager fm = FaspManager.getSingleton();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), fm.init())) {
            socket.getOutputStream().write(("FASPMGR 2\nType: INIT\nCookie: stream\nOperation: Stream\nUserStr: nobody\n\n"
                    + "FASPMGR 2\nType: INIT\nCookie: after\nOperation: Transfer\nUserStr: job8\n\n").getBytes(StandardCharsets.UTF_8));
            // Both messages go in one write; the second session appearing shows the first message
            // was passed over without ending the read, and the isRunning() check ends the wait
            // early if the manager stopped instead.
            await(() -> fm.getSession("after") != null || !fm.isRunning());
        }
        assertTrue(fm.isRunning());
        assertEquals(null, fm.getSession("stream"));
    }
}
