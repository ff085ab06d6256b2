/*
 * Runs one upload end to end inside one JVM. It writes 2000 seeded random bytes to a temporary
 * file, starts the server side, and once the manager reports running it starts the client test
 * against 127.0.0.1. It then waits for the client to finish and for the manager to stop. Finally
 * it checks the client's state, the single result line the server printed, and that the copied
 * bytes match.
 */
package solrafen.faspmanager.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static solrafen.faspmanager.FaspManagerTest.await;

import solrafen.faspmanager.Environment;
import solrafen.faspmanager.FaspManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SimpleFileUploadTest with its SimpleFileUploadTestServer, joined as SimpleFileUploadTest.main
 * and TestRunner join them, through the ascp stand-in in stubs/.
 */
public class SimpleFileUploadRunTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadEndsInSuccessOnBothSides() throws Exception {
        final byte[] data = new byte[2000];
        // The fixed seed 7 gives the same content on every run, so a failing comparison
        // reproduces.
        new Random(7).nextBytes(data);
        final File source = folder.newFile("upload");
        Files.write(source.toPath(), data);
        final File destination = folder.newFolder("dest");

        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The relative path resolves against the working directory, so the test must run where
        // stubs/ascp exists.
        Environment.setFasp2ScpPath(new File("stubs/ascp").getAbsolutePath());
        // System.out is replaced for every thread, so lines the server prints also land in
        // printed. Autoflush pushes them through at once.
        System.setOut(new PrintStream(printed, true));
        try {
            final FaspManager fm = FaspManager.getSingleton();
            final SimpleFileUploadTestServer server = new SimpleFileUploadTestServer();
            server.start();
            await(fm::isRunning);
            final SimpleFileUploadTest test = new SimpleFileUploadTest("127.0.0.1", "transfer_user", "secret",
                    new String[] { source.getPath() }, destination.getPath());
            server.addTest(test);
            test.start();

            // Leaving RUNNING covers success and failure alike, so a failed transfer ends the wait
            // and the assert below reports it.
            await(() -> test.getTestState() != TestClient.State.RUNNING);
            // The server's loop stops the manager once no test of its own is running.
            await(() -> !fm.isRunning());

            assertEquals(TestClient.State.SUCCESS, test.getTestState());
        } finally {
            // These run even when a wait or assert throws. They restore stdout and the path, then
            // echo the captured output so it still appears in the log.
            System.setOut(out);
            Environment.setFasp2ScpPath("");
            System.out.print(printed);
        }
        final List<String> serverResults = Arrays.stream(printed.toString().split("\n"))
                .filter(line -> line.startsWith("SSS Test result:")).collect(Collectors.toList());
        // Exactly one matching line is expected, so a missing or duplicated server result fails.
        assertEquals(Arrays.asList("SSS Test result: SUCCESS"), serverResults);
        // The destination is a folder, so the copy keeps the source's name, "upload".
        assertArrayEquals(data, Files.readAllBytes(new File(destination, "upload").toPath()));
    }
}
