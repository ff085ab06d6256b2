/*
 * Tests FileTransferJobOrder without running a transfer: validate() and its messages, the ascp
 * argument list that buildCommand produces, and Java serialization of an order that holds a
 * password. The upload and download helpers build orders with one local and one remote location,
 * and each test changes a single option to reach one check.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class JobOrderTest {

    /**
     * A valid upload: one local source path and a remote destination that also has one path.
     */
    static FileTransferJobOrder upload(final XferParams params) {
        final LocalFileTransferLocation source = new LocalFileTransferLocation();
        source.addPath("/data/a.txt");
        final RemoteFileTransferLocation destination = new RemoteFileTransferLocation("localhost", "bob", "s3cret!");
        destination.addPath("/incoming/");
        return new FileTransferJobOrder(source, destination, params);
    }

    static FileTransferJobOrder download(final XferParams params) {
        // A download whose local destination has no paths.
        return new FileTransferJobOrder(new RemoteFileTransferLocation("localhost", "bob", "s3cret!"),
                new LocalFileTransferLocation(), params);
    }

    /**
     * Asserts the order is invalid, then returns the message validate() left.
     */
    private static String errorOf(final FileTransferJobOrder order) {
        assertFalse(order.validate());
        return order.getValidationError();
    }

    @Test
    public void validateReportsEachKindOfProblem() {
        assertTrue(upload(new XferParams()).validate());

        final FileTransferJobOrder twoLocals = upload(new XferParams());
        twoLocals.setDestination(new LocalFileTransferLocation());
        assertTrue(errorOf(twoLocals).contains("one local location and one remote location"));

        final XferParams badRate = new XferParams();
        badRate.targetRateKbps = -1;
        assertTrue(errorOf(upload(badRate)).startsWith("Invalid targetRate value -1"));

        final XferParams badProxy = new XferParams();
        badProxy.proxy = new Proxy();
        final FileTransferJobOrder proxyOrder = upload(badProxy);
        assertEquals("Host is required", errorOf(proxyOrder));
        // The order holds this params object itself, so setting the host afterwards makes the same
        // order pass.
        badProxy.proxy.host = "proxyhost";
        assertTrue(proxyOrder.validate());

        final FileTransferJobOrder twoSources = upload(new XferParams());
        ((LocalFileTransferLocation) twoSources.getSource()).addPath("/data/b.txt");
        // Two sources against one destination path fail, since the destination list must be empty
        // or as long as the source list.
        assertEquals("Destination list size must be empty or equal to source list size", errorOf(twoSources));

        final XferParams decrypt = new XferParams();
        decrypt.contentProtection = ContentProtection.DECRYPT;
        assertTrue(errorOf(upload(decrypt)).startsWith("Decryption of protected content"));
        final XferParams encrypt = new XferParams();
        encrypt.contentProtection = ContentProtection.ENCRYPT;
        assertTrue(errorOf(download(encrypt)).startsWith("Content protection (encryption at rest)"));
        // Encryption at rest is refused for a download but allowed for an upload, and decryption
        // is refused for an upload.
        assertTrue(upload(encrypt).validate());

        final FileTransferJobOrder longCommand = upload(new XferParams());
        ((RemoteFileTransferLocation) longCommand.getDestination()).setHost(new String(new char[200000]).replace('\0', 'h'));
        assertTrue(errorOf(longCommand).contains("longer than the system limit"));
    }

    @Test
    public void buildCommandPassesTheOptions() throws Exception {
        final XferParams params = new XferParams();
        params.createPath = true;
        params.deleteSource = DeleteSource.FILES_AND_DIRECTORIES;
        params.resumeCheck = Resume.OFF;
        params.excludePatterns = Arrays.asList("*.tmp");
        params.encryption = Encryption.NONE;
        params.policy = Policy.FIXED;
        params.targetRateKbps = 500;
        params.autoDetectCapacity = true;
        params.targetRatePercent = 80;
        params.preCalculateJobSize = true;
        params.proxy = new Proxy();
        params.proxy.host = "proxyhost";
        params.proxy.username = "pu";
        params.proxy.port = 9091;
        params.proxy.secure = false;

        // Management port 9999 and user string job7 come out as -M9999 and -ujob7.
        final List<String> command = Arrays.asList(upload(params).buildCommand(9999, "job7"));

        assertEquals(Environment.getFasp2AscpPath(), command.get(0));
        // The target rate and the percent each give an -l option (-l500 and -l80p), and the
        // non-secure proxy gives the dnat scheme with user, host and port.
        assertEquals(Arrays.asList("-M9999", "-ujob7", "-q",
                "-oRetryTimeout=0,Overwrite=diff,PreCalculateJobSize=yes", "-l500", "-l80p", "-wf", "-T",
                "--policy=fixed", "-P22", "-O33001", "--proxy=dnat://pu@proxyhost:9091", "--tags64"),
                command.subList(1, 14));
        // The argument after --tags64 is Base64 JSON under a solrafen key, including an xfer_retry
        // of 0 and an empty xfer_id.
        final String tags = new String(Base64.getDecoder().decode(command.get(14)), StandardCharsets.UTF_8);
        assertTrue(tags, tags.startsWith("{\"solrafen\":{") && tags.contains("\"xfer_retry\":\"0\"")
                && tags.contains("\"xfer_id\":\"\""));
        assertEquals(Arrays.asList("-d", "--remove-after-transfer", "--remove-empty-directories", "-E*.tmp",
                "--user=bob", "--host=localhost", "--mode=send"), command.subList(15, 22));
        assertTrue(command.get(22).startsWith("--file-pair-list="));
        // After the 17-character --file-pair-list= prefix comes a file holding the source path and
        // then the destination path, one per line.
        assertEquals(Arrays.asList("/data/a.txt", "/incoming/"), Files.readAllLines(Paths.get(command.get(22).substring(17))));
        assertEquals("/", command.get(23));
        assertEquals(24, command.size());

        params.excludePatterns = Collections.nCopies(60, "*.tmp");
        // Each of the 60 exclude patterns gets its own -E argument.
        assertEquals(60, Collections.frequency(Arrays.asList(upload(params).buildCommand(9999, "job7")), "-E*.tmp"));
        params.tags = new HashMap<String, Object>(Collections.singletonMap("say \"hi\"", "C:\\dir"));
        // Quotes and backslashes in tag keys and values are escaped in the JSON: the key say "hi"
        // and the value C:\dir come out as say \"hi\" and C:\\dir.
        assertTrue(new String(Base64.getDecoder().decode(params.buildTags()), StandardCharsets.UTF_8)
                .contains("\"say \\\"hi\\\"\":\"C:\\\\dir\""));
    }

    @Test
    public void serializationScramblesThePassword() throws Exception {
        final FileTransferJobOrder order = upload(new XferParams());
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(order);
        }
        // ISO-8859-1 maps every byte to one character, so the search covers the whole stream; the
        // plain password must not appear in it, while the order in memory still holds it.
        assertFalse(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).contains("s3cret!"));
        assertEquals("s3cret!", order.getServerLocation().getPassword());

        final FileTransferJobOrder copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (FileTransferJobOrder) in.readObject();
        }
        // Reading the object back restores the password along with the other fields.
        assertEquals("s3cret!", copy.getServerLocation().getPassword());
        assertEquals("bob", copy.getServerLocation().getUser());
        assertTrue(copy.isUpload());
        assertArrayEquals(order.getSource().getPaths().toArray(), copy.getSource().getPaths().toArray());
        assertEquals(Overwrite.DEFAULT, copy.getXferParams().overwrite);
    }
}
