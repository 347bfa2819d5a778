/*
 * Keeps the private-message conversations with friends and turns chat commands into list menus,
 * message views, reply prompts and deletions. The constructor loads the chats from the record
 * store "imkop". Incoming messages are merged into the chats, and the chats are kept in one vector
 * sorted by each chat's maxTime and capped at 22. Receiving, opening a chat with unread messages
 * and replying all rewrite the whole store, while deletions remove records directly. The state
 * byte and activeChat link the steps: the list sets state 1, opening a chat sets activeChat and
 * state 2, and a reply prompt sets state 3 until the reply command comes back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 与好友互发消息的管理程序。
 */

public final class ChatManager implements Screen {
    /** 当前界面状态：0 无，1 消息列表，2 查看消息，3 输入回复 */
    byte state;
    /** 聊天汇集，按照最近聊天的时间从旧到新排列 */
    private Vector chats;
    /** 私聊消息集合的最旧聊天时间 */
    private long minTime;
    /** 私聊消息集合的未读消息总数 */
    int unreadTotal;
    /** 私聊列表面板 */
    Bubble listPanel;
    /** 聊天界面面板 */
    Bubble chatPanel;
    /** 当前查看的私聊 */
    private FriendChat activeChat;
    /** 私聊消息集合的最新聊天时间 */
    long maxTime;

    public ChatManager() {
        // Chats are read first, so minTime and maxTime start from the stored messages.
        loadChats();
    }

    /**
     * 没得绘图……
     */
    public final void paint(Graphics g) {
    }

    /**
     * 没得键
     */
    public final int handleKey(int keyCode) {
        // Keys are ignored; chat actions arrive through handleCommand.
        return 0;
    }

    /**
     * 没得动画
     */
    public final byte update(Vector messages) {
        return 0;
    }

    /**
     * 处理私聊相关命令。
     * 若命令已被处理，则返回1；否则返回0。
     */
    public final byte handleCommand(String command) {
        //启动 查看消息列表
        if (command.startsWith("<imshow")) {
            MainCanvas.gameView.viewState = 2;
            if (!showChatList()) {
                MainCanvas.gameView.viewState = 0;
            }
            MainCanvas.loadProgress = -1;
            return 1;
        }
        //接收私聊消息
        else if (command.startsWith("<imold")) {
            // The message is stored as unread unless this friend's chat is open.
            return receiveMessage(command, false);
        }
        //消息列表菜单操作
        else if (command.startsWith("<imAcc ")) {
            // The form is "<imAcc <friendId> <action>" and the prefix is 7 chars long, so for
            // "<imAcc 42 look" p0 = 9 and the id is "42".
            int p0 = command.indexOf(" ", 7);
            // Without a second space there is no action, so the view and the state are reset.
            if (p0 < 0) {
                state = 0;
                MainCanvas.gameView.viewState = 0;
                return 1;
            }
            //显示消息内容
            if (command.startsWith("look", p0 + 1)) {
                // A new panel is built each time; state 2 lets receiveMessage write new messages
                // from this friend straight into it.
                chatPanel = new Bubble(7);
                chatPanel.slot = -1;
                state = 2;
                String friendId = command.substring(7, p0);
                // The panel text starts with a qmsg header whose callback is "<imMsg <id>" with
                // options 1 and 0; each message text follows, ended by the 0x1A character.
                StringBuffer text = new StringBuffer("<qmsg(x:\u001B<imMsg " + friendId + ")(c:[1]回复|[0]返回)>");
                FriendChat chat = null;
                // The matching chat's unread count leaves unreadTotal, and each unread flag "1"
                // becomes "0".
                for (int i = 0; i < chats.size(); i++) {
                    chat = (FriendChat)chats.elementAt(i);
                    if (friendId.equals(chat.friendId)) {
                        unreadTotal -= chat.unreadCount;
                        for (int j = 0; j < chat.messages.size(); j++) {
                            String[] msg = (String[])chat.messages.elementAt(j);
                            text.append(msg[1]).append('\u001a');
                            if ("1".equals(msg[2]))
                                msg[2] = "0";
                        }
                        // The store is rewritten only when the chat had unread messages.
                        if (chat.unreadCount > 0) {
                            chat.unreadCount = 0;
                            saveChats();
                        }
                        // Later replies are appended to activeChat; if no chat matches, it keeps
                        // its old value and the panel shows only the header.
                        activeChat = chat;
                        break;
                    }
                }
                String str = text.toString();
                System.out.println("dictate " + str);
                MainCanvas.gameView.showText(chatPanel, str, true);
                return 1;
            }
            //显示用户信息
            else if (command.startsWith("info", p0 + 1)) {
                // Info, photo and add-friend requests are forwarded with the leading '<' dropped.
                MainCanvas.sendCommand("~\u0016xx" + command.substring(1));
            }
            //显示交友相册
            else if (command.startsWith("photo", p0 + 1)) {
                MainCanvas.sendCommand("~\u0016xx" + command.substring(1));
            }
            //加为好友
            else if (command.startsWith("fnd", p0 + 1)) {
                MainCanvas.sendCommand("~\u0016xx" + command.substring(1));
            }
            //删除指定私聊的消息记录
            else if (command.startsWith("dsel", p0 + 1)) {
                // The id runs up to the last space, which equals p0 when the action is one word.
                String friendId = command.substring(7, command.lastIndexOf(' '));
                for (int i = 0; i < chats.size(); i++) {
                    FriendChat chat = (FriendChat)chats.elementAt(i);
                    if (friendId.equals(chat.friendId)) {
                        // unreadTotal is reduced here because showChatList recounts it only while
                        // chats remain.
                        unreadTotal -= chat.unreadCount;
                        // The RMS record goes first, then the vector entry, and the list is
                        // redrawn.
                        deleteChat(chat);
                        chats.removeElement(chat);
                        showChatList();
                        break;
                    }
                }
            }
            //删除所有私聊的消息记录
            else if (command.startsWith("dall", p0 + 1)) {
                // Deleting everything needs a confirmation dialog whose callback is "<imSure"
                // followed by the chosen option.
                MainCanvas.messages
                    .addElement("<pmg(x:\u001B<imSure)(g:X)(c:[1]\u786E\u5B9A|[0]\u53D6\u6D88)>\u4F60\u786E\u5B9E\u8981\u5220\u9664\u001B1\u5168\u90E8\u001Ba\u7684\u4FE1\u606F\u5417\uFF1F");
            }
            //显示好友列表
            else if (command.startsWith("flist", p0 + 1)) {
                // This screen's state is cleared before the friend list is requested.
                state = 0;
                MainCanvas.sendCommand("\u001Cxy_flist");
            }
            return 1;
        }
        //确认删除所有聊天记录
        else if (command.startsWith("<imSure")) {
            // The character right after "<imSure" is the chosen option; 1 deletes the whole store
            // at once, and any other value returns to the list.
            if (command.charAt(7) == '1') {
                deleteChat(null);
                chats.removeAllElements();
                MainCanvas.gameView.viewState = 0;
                state = 0;
                unreadTotal = 0;
            } else
                showChatList();
            return 1;
        }
        //回复私聊消息或返回列表
        else if (command.startsWith("<imMsg ")) {
            // The last character is the option chosen in the message view: for "<imMsg 421", 1
            // starts a reply to "42", while 0 returns to the list.
            if (command.charAt(command.length() - 1) == '0')
                showChatList();
            else {
                String friendId = command.substring(7, command.length() - 1);
                // The prompt's callback is "<im <id> say " plus the typed text, which the "<im "
                // branch below handles; state 3 marks the pending reply.
                String tip = "<input(@)(64)(x:\u001B<im " + friendId + " say )>你要说什么？(空输入返回)";
                MainCanvas.messages.addElement(tip);
                state = 3;
            }
            return 1;
        }
        //发送私聊消息
        else if (command.startsWith("<im ")) {
            // Text exists only when " say " ends before the last char: "<im 42 say hi" has p = 6
            // and length 13, while "<im 42 say " (length 11) counts as empty.
            int p = command.indexOf(" say ");
            if (p > 0) {
                if (p < command.length() - 5) {
                    // The reply is sent with '<' dropped and then kept locally.
                    MainCanvas.sendCommand("\u0016xx" + command.substring(1));
                    //自己发送的消息使用递减的负数时间
                    minTime--;
                    String[] msg = new String[3];
                    // A reply gets minTime minus one, which is below every time seen so far, so
                    // replies stay distinct; the chat's maxTime is left alone, so replying does
                    // not reorder the list.
                    msg[0] = "" + minTime;
                    msg[1] = "你回复道：" + command.substring(p + 5);
                    msg[2] = "0";
                    // Assumes a chat was opened with look, which set activeChat.
                    activeChat.messages.addElement(msg);
                    saveChats();
                    MainCanvas.gameView.showText(chatPanel, "<qmsg>" + msg[1], true);
                } else {
                    // On empty input the existing chat panel is put back on screen unchanged.
                    if (chatPanel == null) {
                        return 1;
                    }
                    if (!MainCanvas.gameView.bubbles.contains(chatPanel)) {
                        MainCanvas.gameView.bubbles.addElement(chatPanel);
                    }
                }
                // In both cases the chat view is current again.
                state = 2;
            }
            return 1;
        }
        // 0 tells the caller this was not a chat command.
        return 0;
    }

    /**
     * 显示私聊消息列表。
     *
     * @return 查看消息是否成功。true 为成功，false 为失败。
     */
    public final boolean showChatList() {
        // The single-chat panel is removed first, so only the list remains on screen.
        if (chatPanel != null) {
            MainCanvas.gameView.bubbles.removeElement(chatPanel);
            chatPanel = null;
        }
        String chatList;
        if (chats.size() == 0)
            chatList = null;
        else {
            // Opening the list ends the current chat and recounts unreadTotal from scratch.
            activeChat = null;
            unreadTotal = 0;
            // Rows are keyed by friend id and actions by space-led words such as " look", which
            // fits the "<imAcc <id> <action>" form parsed in handleCommand; two extra rows lead to
            // the friend list and to delete-all.
            StringBuffer sb = new StringBuffer("<menu(x:\u001B<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001B3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
            FriendChat chat = null;
            for (int i = 0; i < chats.size(); i++) {
                chat = (FriendChat)chats.elementAt(i);
                unreadTotal += chat.unreadCount;
                sb
                    .append("|[")
                    .append(chat.friendId)
                    .append("]");
                // Rows with unread messages get the {nb} tag and others get {b}; each row shows
                // the name, the remark in brackets and the message count, e.g. "nick[rm](3)".
                if (chat.unreadCount > 0)
                    sb.append("{nb} ");
                else
                    sb.append("{b} ");
                sb.append(chat.friendName);
                sb.append("[")
                    .append(chat.remark)
                    .append("](")
                    .append(chat.messages.size())
                    .append(")");
                sb.append('\u0018').append('z');
            }
            System.out.println(sb.toString());
            chatList = sb.toString();
        }
        if (chatList != null) {
            state = 1;
            // The earlier list bubble is removed so refreshes do not stack.
            if (listPanel != null) {
                MainCanvas.gameView.bubbles.removeElement(listPanel);
            }
            listPanel = MainCanvas.gameView.addBubble(chatList, true);
            listPanel.style = 5;
            listPanel.timeout = 5;
            listPanel.posX = MainCanvas.screenWidth - 10;
            listPanel.posY = MainCanvas.screenHeight - 25;
            listPanel.anchor = 2;
            return true;
        } else {
            state = 0;
            MainCanvas.messages.addElement("<msg>{warn}目前没有私聊消息。");
            MainCanvas.gameView.viewState = 0;
            return false;
        }
    }

    /**
     * 收到私聊消息。
     *
     * @param command             私聊消息指令
     * @param markRead            为 true 时按已读消息处理
     */
    public final byte receiveMessage(String command, boolean markRead) {
        //...(im:ces\x1Did\x1Dname\x1Drem)...>msg
        String[] msg = new String[7]; //[1]ces [2]id [3]name [4]rem [5]msg [6]unread
        // For "(im:500|42|nick|rm)>hi", with | standing for 0x1D, msg[1] to msg[5] become "500",
        // "42", "nick", "rm" and "hi"; msg[0] stays unused.
        int start = command.indexOf("(im:");
        int n = command.indexOf("\u001d", start);
        msg[1] = command.substring(start + 4, n);
        start = n + 1;
        n = command.indexOf("\u001d", start);
        msg[2] = command.substring(start, n);
        start = n + 1;
        n = command.indexOf("\u001d", start);
        msg[3] = command.substring(start, n);
        start = n + 1;
        n = command.indexOf(")", start);
        msg[4] = command.substring(start, n);
        // The text is everything after the first '>' that follows the closing parenthesis.
        start = command.indexOf(">", n + 1) + 1;
        msg[5] = command.substring(start);
        // A message from the friend whose chat is open counts as read at once and is shown in the
        // panel further down.
        boolean readNow = state == 2 && msg[2].equals(activeChat.friendId);
        msg[6] = readNow ? "0" : "1";
        // markRead stores the message as read but does not display it.
        if (markRead) {
            readNow = false;
            msg[6] = "0";
        }
        if (chats == null)
            chats = new Vector();
        long ces = Long.parseLong(msg[1]);
        if (ces > maxTime) {
            maxTime = ces;
        }
        // Only negative times move minTime, matching the negative times given to own replies.
        if (ces < 0 && minTime > ces) {
            minTime = ces;
        }
        FriendChat chat;
        int i = 0;
        // The loop stops at the chat with this friend id; a message whose time string is already
        // stored there is dropped as a duplicate, yet sorting and saving still run.
        for (; i < chats.size(); i++) {
            chat = (FriendChat)chats.elementAt(i);
            boolean exist = false;
            boolean has = false;
            if (msg[2].equals(chat.friendId)) {
                exist = true;
                for (int j = 0; j < chat.messages.size(); j++) {
                    String[] known = (String[])chat.messages.elementAt(j);
                    if (msg[1].equals(known[0])) {
                        has = true;
                        break;
                    }
                }
            }
            if (!exist) {
                continue;
            }
            if (!has) {
                String[] m = new String[3]; //ces text flag
                m[0] = msg[1];
                m[1] = msg[5];
                m[2] = msg[6];
                chat.messages.addElement(m);
                // Only the chat's newest time decides its place in the list.
                chat.maxTime = Math.max(chat.maxTime, ces);
                if ("1".equals(msg[6])) {
                    chat.unreadCount++;
                    unreadTotal++;
                }
            }
            break;
        }
        // Reaching the end means this friend has no chat yet; a new chat takes the name and remark
        // from the message, while existing chats keep their stored name and remark.
        if (i == chats.size()) {
            chat = new FriendChat();
            chat.friendId = msg[2];
            chat.messages = new Vector();
            chat.friendName = msg[3];
            chat.remark = msg[4];
            chat.maxTime = ces;
            String[] m = new String[3]; //ces text flag
            m[0] = msg[1];
            m[1] = msg[5];
            m[2] = msg[6];
            chat.messages.addElement(m);
            chats.addElement(chat);
            if ("1".equals(msg[6])) {
                chat.unreadCount = 1;
                unreadTotal++;
            }
        }

        // Sorting can drop the oldest chats beyond 22, including the chat just created if its time
        // is the oldest.
        sortChats(chats);
        saveChats();
        // An open list is rebuilt so its counts update; an open chat with this friend gets the new
        // text.
        if (state == 1) {
            showChatList();
        } else if (readNow) {
            MainCanvas.gameView.showText(chatPanel, "<qmsg>" + msg[5], true);
        }
        return 1;
    }

    /**
     * 从 RMS 读取私聊。
     */
    private void loadChats() {
        chats = new Vector();
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            // With create set, a first run gets an empty store rather than an exception.
            rs = RecordStore.openRecordStore("imkop", true);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] cache = rs.getRecord(recordId);
                FriendChat chat = new FriendChat();
                // Each chat keeps its record id so deleteChat can remove it later.
                chat.load(cache, recordId);
                if (maxTime < chat.maxTime)
                    maxTime = chat.maxTime;
                if (minTime > chat.minTime)
                    minTime = chat.minTime;
                chats.addElement(chat);
            }
            // the enumeration's order is not the saved one
            sortChats(chats);
        } catch (Exception e) {
            // On failure the chats read so far are kept.
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
            if (re != null) {
                try {
                    re.destroy();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 保存所有私聊信息。
     */
    private boolean saveChats() {
        RecordStore rs = null;
        try {
            // The whole store is deleted and rewritten, so record ids change; each chat gets its
            // new id back. Deleting all chats may have removed the store already.
            try {
                RecordStore.deleteRecordStore("imkop");
            } catch (RecordStoreNotFoundException e) {
            }
            rs = RecordStore.openRecordStore("imkop", true);
            for (int i = 0; i < chats.size(); i++) {
                FriendChat chat = (FriendChat)chats.elementAt(i);
                byte[] serialized = chat.serialize();
                // addRecord returns the new id, which replaces the stale one; saved tells
                // deleteChat that a record exists.
                chat.recordId = rs.addRecord(serialized, 0, serialized.length);
                chat.saved = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure false is returned, and chats written before the error already hold their
            // new ids.
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /** 从 RMS 删除指定私聊的消息记录，为 null 时删除全部 */
    private static boolean deleteChat(FriendChat chat) {
        RecordStore rs = null;
        try {
            // null removes the whole store at once; a single chat is deleted only if it was
            // written, because an unsaved chat has no record id.
            if (chat == null) {
                RecordStore.deleteRecordStore("imkop");
            } else {
                if (chat.saved) {
                    rs = RecordStore.openRecordStore("imkop", true);
                    rs.deleteRecord(chat.recordId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * 对私聊记录按最新聊天时间从旧到新排序，并只保留最新的22条
     */
    private static void sortChats(Vector chats) {
        // Selection sort: each pass finds the chat with the smallest maxTime from i onward and
        // swaps it into place.
        for (int i = 0; i < chats.size(); i++) {
            int j = i;
            FriendChat earliestChat = (FriendChat)chats.elementAt(i);
            for (int k = i + 1; k < chats.size(); k++) {
                FriendChat otherChat = (FriendChat)chats.elementAt(k);
                if (otherChat.maxTime < earliestChat.maxTime) {
                    j = k;
                    earliestChat = otherChat;
                }
            }
            if (j != i) {
                FriendChat swap = (FriendChat)chats.elementAt(i);
                chats.setElementAt(earliestChat, i);
                chats.setElementAt(swap, j);
            }
        }
        // The oldest chats at the front are dropped until 22 remain, and because saveChats
        // rewrites the whole store they also leave RMS on the next save.
        while (chats.size() > 22) {
            chats.removeElementAt(0);
        }
    }
}
