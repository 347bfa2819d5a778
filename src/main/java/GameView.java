/*
 * Holds every text the player sees over the game: menus and message windows queue in lines, where
 * only the first is drawn and takes keys; panels such as the chat stay listed in bubbles; one
 * timed notice shows at the top; and input prompts become MIDP screens. Each frame update takes
 * the string messages it recognises out of MainCanvas.messages through parseCommand and counts the
 * notice down. handleKey gives a key to the first queued window, else to the focused panel while
 * it is still shown. Closing a leveled panel with back re-queues the menu below it, so a later
 * update rebuilds it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 游戏界面：显示消息窗口、菜单、输入框、提示和聊天面板，并处理本地指令。
 * MainCanvas 每帧先把按键交给它，再把它没有用到的交给 overlay。
 */
public final class GameView implements Screen, CommandListener {
    boolean connected;
    Device device = new Device();
    Vector tileSets = new Vector();
    boolean initFlag;
    /** 2 表示正在查看私聊 */
    int viewState;
    /** 显示中的面板 */
    Vector bubbles = new Vector();
    /** 还没有读完的消息窗口和菜单，显示第一个 */
    Vector lines = new Vector();
    boolean active;
    /** 接收按键的面板 */
    Bubble dialog;
    /** 正在显示的提示 */
    String overlayText;
    /** 提示的排版 */
    TextLayout overlayLine = new TextLayout();
    private int overlayTimer;
    private ChatManager chat = new ChatManager();
    Command okCommand = new Command("确定", Command.OK, 1);
    Command backCommand = new Command("返回", Command.BACK, 1);
    private String inputPrefix;

    static final class Device {
        String model = System.getProperty("microedition.platform");
    }

    public final int handleKey(int keyCode) {
        // A queued window takes keys before the focused panel; dialog counts only while it is
        // still in bubbles, since close removes panels without clearing dialog.
        Bubble top = lines.size() > 0 ? (Bubble) lines.firstElement() : bubbles.contains(dialog) ? dialog : null;
        if (top == null)
            return keyCode;
        top.handleKey(keyCode);
        // -1000 is returned in place of the key code whenever a panel took the key; an unused key
        // comes back unchanged.
        return -1000;
    }

    /** Handles the messages it knows and leaves the others in the queue. */
    public final byte update(Vector messages) {
        int index = 0;
        while (index < messages.size()) {
            Object message = messages.elementAt(index);
            // byte[] packets are left in the queue for other handlers.
            if (!message.getClass().isArray()) {
                String text = (String) message;
                // On a walk or follow message while no TileMap is the overlay, one is created and
                // the scan stops, leaving this message and all after it queued.
                if ((text.startsWith("<r>walk") || text.startsWith("<r>follow")) && !(MainCanvas.overlay instanceof TileMap)) {
                    // the map takes this message and the packets before it
                    MainCanvas.overlay = new TileMap();
                    break;
                }
                if (parseCommand(text) != 0) {
                    // The index is not advanced after a removal because the next message has
                    // shifted into this slot.
                    messages.removeElementAt(index);
                    continue;
                }
            }
            index++;
        }
        // The notice lasts 40 updates and is cleared on the update that brings the timer to 0.
        if (overlayTimer > 0 && --overlayTimer == 0)
            overlayText = null;
        return 0;
    }

    /** Returns 1 when the markup or local command is handled here. */
    public final byte parseCommand(String text) {
        // Blank strings count as handled, so they are dropped from the queue.
        if (text.trim().length() == 0)
            return 1;
        // "<input" also matches "<input2", which showInput tells apart; "<im" returns whatever the
        // chat manager reports, so a chat command it does not take stays queued.
        if (text.startsWith("<pmg") || text.startsWith("<menu"))
            showText(text);
        else if (text.startsWith("<qmsg"))
            showText(chat.chatPanel, text, true);
        else if (text.startsWith("<input"))
            showInput(text);
        else if (text.startsWith("<msg"))
            addMessage(text);
        else if (text.startsWith("<im"))
            return chat.handleCommand(text);
        else if (text.startsWith("<rule1"))
            MainCanvas.overlay = new CharSelectScreen();
        else if (text.startsWith("<rule0"))
            MainCanvas.midlet.notifyDestroyed();
        else if (text.startsWith("<setting")) {
            // The number after the tag goes to settingLevel and is saved under "setting"; a
            // non-numeric value throws before anything is saved.
            MainCanvas.settingLevel = Integer.parseInt(text.substring(8).trim());
            MainCanvas.putRecord("setting", text.substring(8).trim());
            MainCanvas.saveRecords();
        } else if (text.startsWith("<borough ")) {
            // the server chosen in the "borough" message, reached through the section of the level
            MainCanvas.serverSpec = text.substring(9) + "#" + MainCanvas.settingLevel;
            MainCanvas.sendLogin(null);
        } else
            return 0;
        return 1;
    }

    public final void showText(String text) {
        showText(null, text, false);
    }

    public final void showText(String text, boolean focus) {
        showText(null, text, focus);
    }

    /** Without a panel the text is a window waiting its turn in lines; a panel stays on screen. */
    public final void showText(Bubble panel, String text, boolean focus) {
        MainCanvas.loadProgress = -1;
        // A qmsg without a panel becomes a new panel rather than a queued window.
        boolean window = panel == null && !text.startsWith("<qmsg");
        if (panel == null)
            panel = new Bubble(7);
        panel.setText(text);
        if (window) {
            lines.addElement(panel);
            active = true;
            return;
        }
        // A panel shown again is updated in place and not listed twice.
        if (!bubbles.contains(panel))
            bubbles.addElement(panel);
        if (focus)
            dialog = panel;
    }

    public final Bubble addBubble(String text, boolean focus) {
        Bubble panel = new Bubble(7);
        showText(panel, text, focus);
        return panel;
    }

    public final void showPortrait(String text) {
        showText(text);
    }

    /** Closes a window or panel; going back from a leveled one shows the menu below it again. */
    final void close(Bubble panel, boolean back) {
        lines.removeElement(panel);
        bubbles.removeElement(panel);
        // active stays true only while a window is still queued.
        active = lines.size() > 0;
        if (panel == chat.listPanel)
            viewState = 0;
        // E.g. with menus A and then B on the stack, going back from B pops B and puts A's markup
        // into MainCanvas.messages for the next update to rebuild; a panel whose markup is not the
        // top leaves the stack alone and still re-queues the top.
        if (back && !MainCanvas.menuStack.empty()) {
            if (panel.markup.equals(MainCanvas.menuStack.peek()))
                MainCanvas.menuStack.pop();
            if (!MainCanvas.menuStack.empty())
                MainCanvas.messages.addElement(MainCanvas.menuStack.peek());
        }
    }

    /** "&lt;msg&gt;text": a notice shown for two seconds. */
    public final void addMessage(String text) {
        MainCanvas.loadProgress = -1;
        // Everything after the first '>' is shown; with no '>' indexOf gives -1 and the whole text
        // is shown.
        overlayText = text.substring(text.indexOf('>') + 1);
        overlayLine.layoutText(overlayText, 0, MainCanvas.screenWidth - 10, '9', '9');
        overlayTimer = 40;
    }

    /**
     * "&lt;input(x:prefix)(N)&gt;label" or "&lt;input2(x:prefix)(t:title)(N-0)(N-1)&gt;label1\035value1\036label2\035value2\037note"
     * as a MIDP screen; OK sends the prefix and the text (two fields joined by \036).
     */
    private void showInput(String text) {
        MainCanvas.loadProgress = -1;
        int body = text.indexOf('>');
        String title = "";
        int size = 24;
        // Each '(' before the body starts an option; after an option the search resumes past its
        // ')'.
        for (int pos = text.indexOf('('); pos >= 0 && pos < body; pos = text.indexOf('(', pos + 1)) {
            String option = text.substring(pos + 1, text.indexOf(')', pos));
            if (option.startsWith("x:"))
                inputPrefix = option.substring(2);
            else if (option.startsWith("t:"))
                title = option.substring(2);
            else if (option.length() > 0 && Character.isDigit(option.charAt(0)) && option.indexOf('-') < 0)
                size = Integer.parseInt(option);
            pos = text.indexOf(')', pos);
        }
        boolean two = text.startsWith("<input2");
        text = text.substring(body + 1);
        Displayable screen;
        if (two) {
            Form form = new Form(title);
            int note = text.indexOf('\037');
            String fields = note < 0 ? text : text.substring(0, note);
            // \036 separates the two fields, and each field may carry a starting value after \035.
            int split = fields.indexOf('\036');
            addField(form, fields.substring(0, split));
            addField(form, fields.substring(split + 1));
            if (note >= 0)
                form.append(new StringItem(null, text.substring(note + 1)));
            screen = form;
        } else
            screen = new TextBox(text, "", size, TextField.ANY);
        screen.addCommand(okCommand);
        screen.addCommand(backCommand);
        screen.setCommandListener(this);
        MainCanvas.setScreen(screen);
    }

    private static void addField(Form form, String field) {
        int value = field.indexOf('\035');
        form.append(new TextField(value < 0 ? field : field.substring(0, value), value < 0 ? "" : field.substring(value + 1), 24, TextField.ANY));
    }

    public final void commandAction(Command command, Displayable screen) {
        boolean ok = command == okCommand;
        String text = "";
        // Back still sends the prefix, followed by "\036" for two fields or an empty text for one.
        if (screen instanceof Form)
            text = (ok ? ((TextField) ((Form) screen).get(0)).getString() : "") + "\036"
                    + (ok ? ((TextField) ((Form) screen).get(1)).getString() : "");
        else if (ok)
            text = ((TextBox) screen).getString();
        MainCanvas.setScreen(MainCanvas.instance);
        MainCanvas.sendCommand(inputPrefix + text);
    }

    public final void paint(Graphics g) {
        // Panels are drawn in the order they were added, then the first queued window over them,
        // then the notice centred at the top.
        for (int i = 0; i < bubbles.size(); i++)
            ((Bubble) bubbles.elementAt(i)).paint(g);
        if (lines.size() > 0)
            ((Bubble) lines.firstElement()).paint(g);
        if (overlayText != null) {
            int w = overlayLine.lineWidth + 10;
            MainCanvas.instance.drawTiledStrip(g, (MainCanvas.screenWidth - w) / 2, 2, w, overlayLine.lineHeight + 4);
            overlayLine.drawLine(g, 0xffffff, (MainCanvas.screenWidth - w) / 2 + 5, 4, false);
        }
    }
}
