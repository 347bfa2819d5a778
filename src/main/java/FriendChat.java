/*
 * Holds one friend's conversation and converts it to and from the byte record kept in RMS. load
 * splits a record on zero bytes into header fields and then into (time, text, unread flag)
 * triples, while tracking the newest and oldest message times. serialize writes the same layout
 * back and keeps only the last 22 messages.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 聊天记录，包括往来的聊天消息、未读消息数、备注信息和保存位置。
 *
 * 一条聊天记录的数据在 RMS 中以 0 分隔，格式如下：
 * 0：friendId
 * 1：friendName
 * 2：unreadCount
 * 3：remark
 * 4：time0
 * 5：text0
 * 6：unread0
 * 7：time1
 * 8：text1
 * 9：unread1
 * ......
 */

public final class FriendChat {
    /** 好友id */
    String friendId;
    /** 好友昵称 */
    String friendName;
    /** 备注 */
    String remark = "";
    /** 未读消息数量 */
    int unreadCount;
    /** 最新消息的发送时间，以此进行排序 */
    long maxTime;
    /** 最旧消息的发送时间 */
    long minTime;
    /** 消息列表 */
    Vector/*<String[]: (time、text、unread)>*/ messages;
    /** 在RMS中的记录id */
    int recordId;
    /** 是否已存储到rms中 */
    boolean saved;

    /**
     * 从RMS中读取未解析数据
     *
     * 0：friendId
     * 1：friendName
     * 2：unreadCount
     * 3：remark
     * 4：time0
     * 5：text0
     * 6：unread0
     * 7：time1
     * 8：text1
     * 9：unread1
     * ......
     */
    public final boolean load(byte[] cache, int recordId) throws UnsupportedEncodingException {
        // The id is kept so the record can be deleted later.
        this.recordId = recordId;
        //读取未解析数据
        this.messages = new Vector();
        String[] message = null;
        int start = 0;
        int field = 0;
        for (int i = 0; i < cache.length; i++) {
            // Each zero byte ends one field; bytes after the last zero are not read.
            if (cache[i] == 0) {
                byte[] tmp = new byte[i - start];
                System.arraycopy(cache, start, tmp, 0, tmp.length);
                String str = new String(tmp, "UTF-8");
                // After the remark the counter jumps to 6, so message fields are 6, 7, 8, 9 and so
                // on, and field % 3 picks the slot: 0 time, 1 text, 2 flag. E.g.
                // 42|nick|0||500|hi|1| (| for a zero byte) gives id 42, name nick, unread 0, an
                // empty remark and one message {500, hi, 1}.
                if (field >= 4) {
                    if (field % 3 == 0) {
                        if (message != null) { //有消息被读取
                            this.messages.addElement(message);
                        }
                        message = new String[3];
                    }
                    message[field % 3] = str;
                    if (field % 3 == 0) {
                        // maxTime and minTime start at 0, so maxTime only rises for positive times
                        // and minTime only falls for negative ones.
                        long time = Long.parseLong(message[0]);
                        if (time > maxTime) {
                            maxTime = time;
                        }
                        if (time < minTime) {
                            minTime = time;
                        }
                    }
                } else if (field == 0) {
                    friendId = str;
                } else if (field == 1) {
                    friendName = str;
                } else if (field == 2) {
                    // The unread count is taken as stored, not recounted from the flags.
                    unreadCount = Integer.parseInt(str);
                } else if (field == 3) {
                    remark = str;
                    //消息从第6个字段开始
                    field = 5;
                }
                start = i + 1;
                field++;
            }
        }
        // No later time field pushes the last message, so it is added here.
        if (message != null) {
            this.messages.addElement(message);
        }
        // saved marks the record id as valid.
        saved = true;
        return true;
    }

    /**
     * 将本条聊天记录的数据序列化到单个字节数组中
     */
    public final byte[] serialize() {
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            // Zero bytes separate the fields, so stored strings must not contain U+0000; every
            // field, the last one included, ends with a zero.
            os.write(friendId.getBytes("UTF-8"));
            os.write(0);
            os.write(friendName.getBytes("UTF-8"));
            os.write(0);
            os.write(String.valueOf(unreadCount).getBytes("UTF-8"));
            os.write(0);
            os.write(remark.getBytes("UTF-8"));
            os.write(0);
            // Trimming removes the oldest messages from the list itself, not only from the bytes
            // written.
            while (messages.size() > 22) {
                messages.removeElementAt(0);
            }
            for (int j = 0; j < messages.size(); j++) {
                String[] message = (String[]) messages.elementAt(j);
                for (int k = 0; k < message.length; k++) {
                    os.write(message[k].getBytes("UTF-8"));
                    os.write(0);
                }
            }
            return os.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure gives null instead of a byte array.
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
