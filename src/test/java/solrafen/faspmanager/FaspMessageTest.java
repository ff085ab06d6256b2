/*
 * Tests FaspMessage, which is parsed one line at a time and written to a channel. A loopback
 * channel pair carries the written bytes so that the exact text can be compared.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FaspMessageTest {

    @Test
    public void parsesHeaderFieldsAndEnd() {
        final FaspMessage message = new FaspMessage();
        // processLine returns true only for the blank line that ends the message.
        assertFalse(message.processLine("FASPMGR 1\n"));
        assertFalse(message.processLine("Type: STATS\r\n"));
        assertFalse(message.processLine("File: /a b/c.txt\n"));
        // The value is trimmed, as the expected "42" below shows, while the space inside "/a
        // b/c.txt" is kept; an unknown header is ignored, and a field never set reads as an empty
        // string.
        assertFalse(message.processLine("Size:  42 \n"));
        assertFalse(message.processLine("ChannelFaspRcv: 5\n"));
        assertFalse(message.processLine("Unknown: x\n"));
        assertTrue(message.processLine("\n"));

        assertEquals(Version.FASP1, message.getVersion());
        assertEquals(FaspMessage.Type.STATS, message.getType());
        assertEquals("/a b/c.txt", message.getFile());
        assertEquals("42", message.getSize());
        assertEquals("5", message.getChannelFaspRcv());
        assertEquals("", message.getChannel());
        assertEquals(FaspMessage.Type.NOP, FaspMessage.Type.fromString("QueryRsp"));
    }

    @Test
    public void writesOnlySetFieldsAndTheEndLine() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // Port 0 lets the system pick a free port.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel client = SocketChannel.open(server.getLocalAddress());
                    SocketChannel peer = server.accept()) {
                final FaspMessage message = new FaspMessage();
                message.setType(FaspMessage.Type.RATE);
                message.setRate(100);
                message.setAdaptive(Policy.TRICKLE);
                message.setPriority(Priority.HIGH);
                message.setToken(" t ");
                message.write(client, null, Version.FASP2);

                // Only the fields that were set appear, in name order, followed by the blank line;
                // the priority is written as a number and the token trimmed.
                final String expected = "FASPMGR 2\nAdaptive: Trickle\nPriority: 1\nRate: 100\nToken: t\nType: RATE\n\n";
                final ByteBuffer buffer = ByteBuffer.allocate(expected.length());
                // A read may return only part of the bytes, so reading repeats until the buffer,
                // sized for this ASCII text, is full.
                while (buffer.hasRemaining()) {
                    peer.read(buffer);
                }
                assertEquals(expected, new String(buffer.array(), StandardCharsets.UTF_8));
            }
        }
    }
}
