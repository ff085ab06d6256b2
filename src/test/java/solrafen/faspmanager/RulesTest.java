/*
 * Tests the lookup tables and small rules of the faspmanager types: fallbacks for unlisted values,
 * path encoding and mapping, event descriptions, FileInfo equality and its XML form.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class RulesTest {

    @Test
    public void lookupsFallBack() {
        // Each lookup returns a value even for inputs such as 7 or -2, and the same code 36 maps
        // differently in the FASP1 and FASP2 tables.
        assertEquals(Encryption.AES128, Encryption.fromSoap("Blowfish"));
        assertEquals(Encryption.NONE, Encryption.fromSoap("None"));
        assertEquals(Resume.SPARSE_CHECKSUM, Resume.fromSoap("Sometimes"));
        assertEquals(Priority.NORMAL, Priority.fromSoap(7));
        assertEquals(FaspError.AUTHORIZATION, FaspError.fromFasp1Code(36));
        assertEquals(FaspError.DISK_WRITE, FaspError.fromFasp2Code(36));
        assertEquals(FaspError.DISK_WRITE, FaspError.fromFasp1Code(-2));
        assertEquals(FaspError.NOT_FOUND, FaspError.fromFasp2Code(99));
        // Version parsing ignores surrounding spaces and the FASPMGR prefix, and it also accepts a
        // bare number.
        assertEquals(Version.FASP1, Version.fromString(" FASPMGR 1 "));
        assertEquals(Version.FASP2, Version.fromString("2"));
        // The priority picks the adaptive policy's option, while trickle gives --policy=low
        // whatever the priority.
        assertEquals("--policy=high", Policy.getCommandLineOption(Policy.ADAPTIVE, Priority.HIGH));
        assertEquals("--policy=low", Policy.getCommandLineOption(Policy.TRICKLE, Priority.HIGH));
    }

    @Test
    public void pathsAreEncodedAndMapped() {
        final List<String> paths = new ArrayList<String>(Arrays.asList("a b/c*", "x+y"));
        // The list is changed in place: each path gets the prefix, and spaces, asterisks and plus
        // signs are percent-encoded.
        ProxyTransferLocation.encodePaths("/proxy/", paths);
        assertEquals(Arrays.asList("/proxy/a%20b/c%2A", "/proxy/x%2By"), paths);

        final LocalFileTransferLocation location = new LocalFileTransferLocation();
        location.setRootPath("C:\\data");
        // With no paths, the root alone is returned, with its backslashes turned into slashes.
        assertEquals(Arrays.asList("C:/data"), Utils.getDestDirUnixPaths(location));
        location.setRootPath("/dest/");
        location.addPath("src\\dir\\file.txt");
        location.addPath("top.txt");
        location.addPath("/abs.txt");
        // There is one directory per path: a relative path with directories adds its parent under
        // the root, while a bare name or an absolute path gives the root itself.
        assertEquals(Arrays.asList("/dest/src/dir", "/dest/", "/dest/"), Utils.getDestDirUnixPaths(location));
    }

    @Test
    public void everyEventHasADescription() {
        for (final FileTransferSession.Event event : FileTransferSession.Event.values()) {
            assertFalse(event.getDescription().isEmpty());
        }
    }

    @Test
    public void unitsWithTheSameNameAreOneInASet() {
        final FileInfo first = new FileInfo();
        first.setName("/tmp/a.txt");
        final FileInfo second = new FileInfo();
        second.setName("/tmp/a.txt");
        // Two FileInfos with the same name are equal and hash alike, so a set keeps only one.
        assertEquals(1, new HashSet<FileInfo>(Arrays.asList(first, second)).size());
    }

    @Test
    public void fileInfoPrintsAsNestedElements() {
        final FileInfo info = new FileInfo();
        info.setErrCode(FaspError.DISK_WRITE);
        info.setErrDescription("Disk full");
        info.setName("/tmp/a.txt");
        info.setState(TransferUnitInfo.State.FINISHED);
        info.setSizeBytes(300);
        info.setContiguousBytes(200);
        info.setWrittenBytes(100);
        // The TransferUnitInfo fields nest inside FileInfo's own element; the error code prints by
        // its constant name and the FINISHED state as Complete.
        assertEquals("<FileInfo><TransferUnitInfo><errCode>DISK_WRITE</errCode><errDescription>Disk full</errDescription>"
                + "<name>/tmp/a.txt</name><state>Complete</state></TransferUnitInfo><sizeBytes>300</sizeBytes>"
                + "<contiguousBytes>200</contiguousBytes><writtenBytes>100</writtenBytes></FileInfo>", info.toString());
    }
}
