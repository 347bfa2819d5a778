/*
 * Runs the one network session on its own thread: it opens the connection, sends the header lines
 * once, then loops, sending queued commands in batches and reading whatever the server sends into
 * shared MainCanvas fields. The loop lasts while MainCanvas.netThread is this thread, so setting
 * that field to anything else stops it after the current pass. On any failure the current thread
 * clears netThread and the command queue and posts an error window as a message.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 与游戏服务器的连接，在整个会话中保持打开，服务器随时可以发来内容。
 * <p>
 * 地址是 sceneLines[0]，其中的 % 换成 serverSpec 的 host:port。连接后先写 headerLines：
 * writeShort(行数)，各行 writeUTF。客户端每批指令：writeUTF(会话 sessionId)、
 * writeInt(校验 sessionChecksum)、writeShort(指令数)、各指令 writeUTF。
 * 服务器发来的每项以一个类型字节开始：
 * 0 文字 readUTF，放入 messages；
 * 1 数据包，2 个长度字节和随后的内容，整个（包括长度字节）作为 byte[] 放入 messages；
 * 2 地图 readUTF 名字、readInt 长度和内容，放入 pendingMapKey/pendingMapData；
 * 3 缓存 readUTF 名字、readUTF 内容，存入记录并保存，内容放入 messages。
 */
public final class NetThread extends Thread {

    public final void run() {
        StreamConnection connection = null;
        try {
            String url = MainCanvas.sceneLines[0];
            int host = url.indexOf('%');
            // Only the first % is replaced.
            if (host >= 0)
                url = url.substring(0, host) + MainCanvas.serverSpec + url.substring(host + 1);
            connection = (StreamConnection) Connector.open(url);
            DataOutputStream out = connection.openDataOutputStream();
            DataInputStream in = connection.openDataInputStream();
            out.writeShort(MainCanvas.headerLines.length);
            for (int i = 0; i < MainCanvas.headerLines.length; i++)
                out.writeUTF(MainCanvas.headerLines[i]);
            out.flush();
            MainCanvas.gameView.connected = true;
            while (MainCanvas.netThread == this) {
                if (MainCanvas.commands.size() > 0) {
                    String[] batch;
                    // Copying and clearing happen under the vector's own lock, which its
                    // addElement also takes, so a command added meanwhile lands in this batch or
                    // the next and is not dropped.
                    synchronized (MainCanvas.commands) {
                        batch = new String[MainCanvas.commands.size()];
                        MainCanvas.commands.copyInto(batch);
                        MainCanvas.commands.removeAllElements();
                    }
                    out.writeUTF(MainCanvas.sessionId);
                    out.writeInt(MainCanvas.sessionChecksum);
                    out.writeShort(batch.length);
                    for (int i = 0; i < batch.length; i++)
                        out.writeUTF(batch[i]);
                    out.flush();
                }
                // Reading happens only when bytes are waiting, so a quiet server does not hold up
                // sending; the 20 ms sleep keeps the idle loop from spinning.
                if (in.available() > 0)
                    receive(in);
                else
                    Thread.sleep(20);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A thread already replaced fails silently and leaves the newer session's state alone.
            if (MainCanvas.netThread == this) {
                MainCanvas.netThread = null;
                MainCanvas.commands.removeAllElements();
                MainCanvas.loadProgress = -1;
                MainCanvas.messages.addElement("<pmg> 无法建立网络连接");
            }
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
            }
        }
    }

    private static void receive(DataInputStream in) throws Exception {
        // Any other kind byte reads nothing further.
        int kind = in.readByte();
        if (kind == 0)
            MainCanvas.messages.addElement(in.readUTF());
        else if (kind == 1) {
            byte[] packet = new byte[2];
            in.readFully(packet);
            // The two bytes are a big-endian length, e.g. 0x01 0x02 gives 258 content bytes in a
            // 260-byte packet.
            byte[] whole = new byte[2 + ((packet[0] & 0xff) << 8) + (packet[1] & 0xff)];
            System.arraycopy(packet, 0, whole, 0, 2);
            in.readFully(whole, 2, whole.length - 2);
            MainCanvas.messages.addElement(whole);
        } else if (kind == 2) {
            String key = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            MainCanvas.pendingMapData = data;
            MainCanvas.pendingMapKey = key;
        } else if (kind == 3) {
            String key = in.readUTF();
            String value = in.readUTF();
            MainCanvas.putRecord(key, value);
            MainCanvas.saveRecords();
            MainCanvas.messages.addElement(value);
        }
    }
}
