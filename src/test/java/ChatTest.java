import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Private chat, against the game server stand-in, whose friends 小明 (2001) and 小红 (2002) answer. */
public class ChatTest {
    @Before
    public void enter() throws Exception {
        Phone.enterMap();
    }

    static ChatManager chat() {
        return (ChatManager) Phone.field(MainCanvas.gameView, "chat");
    }

    static Vector chats() {
        return (Vector) Phone.field(chat(), "chats");
    }

    /** Says 你好 to a friend of the friend list, who answers. */
    static void sayHello(int friend) throws Exception {
        int before = chat().unreadTotal;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForWindow("主菜单");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("好友列表");
        for (int i = 0; i < friend; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", () -> chat().unreadTotal == before + 1);
    }

    static String panel() {
        Bubble panel = MainCanvas.gameView.dialog;
        return panel != null && MainCanvas.gameView.bubbles.contains(panel) ? Phone.rows(panel) : "";
    }

    /** Opens 私聊记录 from the main menu. */
    static void list() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForWindow("主菜单");
        Phone.press(Phone.FIRE);
    }

    /** From the list: the friend (row 2 and on), then one of its actions (0 查看消息 ... 4 删除消息). */
    static void pick(int row, int action) throws Exception {
        Phone.waitFor("the chat list", () -> panel().contains("私聊记录"));
        for (int i = 0; i < row; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < action; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aMessageIsKeptAndCountedUnreadAndARepeatIsDropped() throws Exception {
        sayHello(0);
        FriendChat friend = (FriendChat) chats().firstElement();
        assertEquals("2001", friend.friendId);
        assertEquals(1, friend.unreadCount);
        String[] message = (String[]) friend.messages.firstElement();
        MainCanvas.messages.addElement("<imold(im:" + message[0] + "\0352001\035小明\035好友)>" + message[1]);
        Phone.waitFor("the repeat to be taken", () -> MainCanvas.messages.isEmpty());
        assertEquals(1, friend.messages.size());
        assertEquals(1, chat().unreadTotal);
        Phone.restart();
        assertEquals(1, ((FriendChat) chats().firstElement()).unreadCount);
    }

    @Test
    public void theListMarksUnreadFriendsOrSaysThereIsNone() throws Exception {
        list();
        Phone.waitFor("the notice", () -> String.valueOf(MainCanvas.gameView.overlayLine.lineBuffer).contains("目前没有私聊消息"));
        assertEquals(-1, MainCanvas.gameView.overlayLine.lineBuffer.indexOf('{'));
        sayHello(0);
        sayHello(1);
        list();
        pick(2, 0);
        Phone.waitFor("the chat panel", () -> panel().contains("小明说"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the chat list", () -> panel().contains("私聊记录"));
        String list = panel();
        assertTrue(list.contains("\t\u00013\t 小明[好友](1)"));
        assertTrue(list.contains("\t\u00012\t 小红[好友](1)"));
    }

    @Test
    public void readingShowsTheMessagesAndClearsTheUnreadForGood() throws Exception {
        sayHello(0);
        list();
        pick(2, 0);
        Phone.waitFor("the chat panel", () -> panel().contains("小明说：你说“你好”？"));
        assertEquals(0, chat().unreadTotal);
        Phone.restart();
        assertEquals(0, ((FriendChat) chats().firstElement()).unreadCount);
    }

    @Test
    public void aReplyShowsInThePanelAndReachesTheServer() throws Exception {
        sayHello(0);
        list();
        pick(2, 0);
        Phone.waitFor("the chat panel", () -> panel().contains("小明说"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the reply window", () -> MainCanvas.currentScreen instanceof TextBox);
        MainCanvas.gameView.commandAction(MainCanvas.gameView.okCommand, MainCanvas.currentScreen);
        Phone.waitFor("the chat panel again", () -> panel().contains("小明说"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the reply window", () -> MainCanvas.currentScreen instanceof TextBox);
        ((TextBox) MainCanvas.currentScreen).setString("在吗");
        MainCanvas.gameView.commandAction(MainCanvas.gameView.okCommand, MainCanvas.currentScreen);
        Phone.waitFor("the reply", () -> panel().contains("你回复道：在吗"));
        Phone.waitFor("the answer", () -> panel().contains("小明说：你说“在吗”？"));
        assertTrue(Phone.server.received().contains("\026xxim 2001 say 在吗"));
        assertEquals(0, chat().unreadTotal);
    }

    @Test
    public void deletingOneLastsAfterARestart() throws Exception {
        sayHello(0);
        sayHello(1);
        list();
        pick(2, 4);
        Phone.waitFor("the chat list", () -> panel().contains("私聊记录") && !panel().contains("小明"));
        Phone.restart();
        assertEquals(1, chats().size());
        assertEquals("2002", ((FriendChat) chats().firstElement()).friendId);
    }

    @Test
    public void deletingAllAsksFirstAndLastsAfterARestart() throws Exception {
        sayHello(0);
        list();
        Phone.waitFor("the chat list", () -> panel().contains("私聊记录"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("全部");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the chat list", () -> panel().contains("小明"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("全部");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("all deleted", () -> chats().isEmpty());
        sayHello(0);
        Phone.restart();
        assertEquals(1, chats().size());
        assertEquals(1, ((FriendChat) chats().firstElement()).messages.size());
    }

    @Test
    public void friendInfoPhotoAddAndListComeFromTheServer() throws Exception {
        sayHello(0);
        String[] answers = {"十八岁", "还没有上传照片", "已将小明加为好友"};
        for (int action = 1; action <= 3; action++) {
            list();
            pick(2, action);
            Phone.waitForWindow(answers[action - 1]);
            Phone.press(Phone.FIRE);
        }
        list();
        Phone.waitFor("the chat list", () -> panel().contains("私聊记录"));
        Phone.press(Phone.FIRE);
        Phone.waitForWindow("好友列表");
        assertTrue(Phone.server.received().containsAll(java.util.Arrays.asList(
                "\026xximAcc 2001 info", "\026xximAcc 2001 photo", "\026xximAcc 2001 fnd")));
    }
}
