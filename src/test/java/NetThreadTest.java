/*
 * Checks NetThread against a ServerSocket on loopback that takes one connection. The test checks
 * the handshake the client writes, how four tagged kinds of answer land in MainCanvas, and that a
 * key already in the records is answered without the network. It also checks that dropping the
 * thread closes its socket. serverSpec points the client at the listener's own port.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.*;

/** NetThread's rules, against a server socket of the test's own. */
public class NetThreadTest {
    @Test
    public void answersLandWhereTheyBelongAndACachedKeyIsAskedForOnce() throws Exception {
        Phone.start();
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainCanvas.serverSpec = "127.0.0.1:" + listener.getLocalPort() + "#3";
            MainCanvas.sessionId = "s1";
            MainCanvas.sessionChecksum = 7;
            MainCanvas.sendCommand("\034menu");
            try (Socket client = listener.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                // The handshake is a count of 1, then fast2, the session id and checksum, and then
                // one command in which \034menu has become cache menu.
                assertEquals(1, in.readShort());
                assertEquals("fast2", in.readUTF());
                assertEquals("s1", in.readUTF());
                assertEquals(7, in.readInt());
                assertEquals(1, in.readShort());
                assertEquals("cache menu", in.readUTF());
                // Answers are tagged by a leading byte. 0 is a text message and 1 is a byte block
                // that arrives in messages unchanged. 2 is a map key with a length and data, which
                // go to pendingMapKey and pendingMapData. 3 is a record key and value, which are
                // stored and also posted.
                out.writeByte(0);
                out.writeUTF("hello");
                out.writeByte(1);
                out.write(new byte[] {0, 2, 9, 8});
                out.writeByte(2);
                out.writeUTF("aasj");
                out.writeInt(3);
                out.write(new byte[] {1, 2, 3});
                out.writeByte(3);
                out.writeUTF("menu");
                out.writeUTF("value:1");
                out.flush();
                Phone.waitFor("the answers", () -> MainCanvas.messages.contains("value:1"));
                assertEquals("hello", MainCanvas.messages.elementAt(0));
                assertArrayEquals(new byte[] {0, 2, 9, 8}, (byte[]) MainCanvas.messages.elementAt(1));
                assertEquals("aasj", MainCanvas.pendingMapKey);
                assertArrayEquals(new byte[] {1, 2, 3}, MainCanvas.pendingMapData);
                assertEquals("value:1", MainCanvas.getRecordValue("menu"));

                MainCanvas.messages.removeAllElements();
                // Now that the menu record exists, the same request is answered from it at once:
                // the value lands in messages and nothing is queued in commands.
                MainCanvas.sendCommand("\034menu");
                assertEquals("value:1", MainCanvas.messages.elementAt(0));
                assertTrue(MainCanvas.commands.isEmpty());

                // a dropped thread stops and closes its connection
                NetThread thread = MainCanvas.netThread;
                // Setting netThread to null makes the thread end within 2 s and close its socket,
                // which the server side reads as end of stream. The stored record survives a
                // restart.
                MainCanvas.netThread = null;
                thread.join(2000);
                assertFalse(thread.isAlive());
                assertEquals(-1, in.read());
                Phone.restart();
                assertEquals("value:1", MainCanvas.getRecordValue("menu"));
            }
        }
    }
}
