/*
 * Checks that a FriendChat survives serialize and load with only its latest 22 messages, and that
 * ChatManager orders chats by their latest message, keeps 22 and hands them back to a fresh
 * manager.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** FriendChat's record form and ChatManager's order of chats. */
public class ChatRulesTest {
    @Test
    public void aChatRecordLoadsBackAsItWasSavedKeepingTheLatest22Messages() throws Exception {
        FriendChat chat = new FriendChat();
        chat.friendId = "7";
        chat.friendName = "小明";
        chat.remark = "";
        chat.unreadCount = 2;
        chat.messages = new Vector();
        // Times run from -3 to 21; keeping the last 22 drops indexes 0 to 2, so the first kept is
        // index 3 with time 0 and flag 0, the last is index 24 with time 21 and flag 1.
        for (int i = 0; i < 25; i++)
            chat.messages.addElement(new String[] {String.valueOf(i - 3), "第" + i + "条", i % 2 == 0 ? "1" : "0"});
        FriendChat loaded = new FriendChat();
        assertTrue(loaded.load(chat.serialize(), 4));
        assertEquals("7", loaded.friendId);
        assertEquals("小明", loaded.friendName);
        assertEquals("", loaded.remark);
        assertEquals(2, loaded.unreadCount);
        assertEquals(4, loaded.recordId);
        assertTrue(loaded.saved);
        assertEquals(22, loaded.messages.size());
        assertArrayEquals(new String[] {"0", "第3条", "0"}, (String[]) loaded.messages.firstElement());
        assertArrayEquals(new String[] {"21", "第24条", "1"}, (String[]) loaded.messages.lastElement());
        assertEquals(21, loaded.maxTime);
        assertEquals(0, loaded.minTime);
    }

    static String message(long time, int friend) {
        // \035 separates time, friend id and name inside the im option.
        return "<imold(im:" + time + "\035" + friend + "\035友" + friend + "\035)>hi";
    }

    @Test
    public void chatsAreOrderedByTheirLatestMessageAndTrimmedTo22() throws Exception {
        Phone.start();
        ChatManager manager = new ChatManager();
        // Friends 1 to 23 get times 101 to 123; friend 2 then gets 500 and moves to the end, while
        // friend 1, the oldest, is dropped to keep 22, leaving friend 3 first.
        for (int friend = 1; friend <= 23; friend++)
            manager.handleCommand(message(100 + friend, friend));
        manager.handleCommand(message(500, 2));
        Vector chats = (Vector) Phone.field(manager, "chats");
        assertEquals(22, chats.size());
        assertEquals("3", ((FriendChat) chats.firstElement()).friendId);
        assertEquals("2", ((FriendChat) chats.lastElement()).friendId);
        assertEquals(500, manager.maxTime);

        // A new manager reads the saved chats back, friend 2 still holding both its messages.
        chats = (Vector) Phone.field(new ChatManager(), "chats");
        assertEquals(22, chats.size());
        assertEquals(2, ((FriendChat) chats.lastElement()).messages.size());
    }
}
