/*
 * Drives the login and character-selection front end: a cover menu, network settings and help
 * dialogs, a saved-character list, gender choice and the character-creation and enter/delete flow.
 * The `mode` field picks the branch that both `handleKey` and `paint` run, and `selected` is read
 * differently in each mode. Server and dialog replies reach `handleCommand` through `update`,
 * which switches modes, and queues new dialog strings on `MainCanvas.messages`. A cover choice of
 * 0–2 first shows the settings dialog, and the later "setted" reply acts on the still-stored
 * `selected` value, so the two calls must keep that order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharSelectScreen implements Screen {
        /** 0 封面菜单, 60 选择性别, 80 角色列表, 90 角色操作, -2 等待服务器, 110 创建角色中 */
        private int mode;
        /** 封面图 */
        private Image coverImage;
        /**
         * 选择
         */
        private int selected;

        /** 角色头像 */
        private Sprite[] slots;
        /** 角色存档行 */
        private String[] savedLines;

        /**
         * Number of navigable rows in the character list: saved characters plus one "new
         * character" row while fewer than three exist.
         */
        private int slotCount;
        /**
         * List index of the character picked in mode 80; the enter/delete commands send it
         * 1-based.
         */
        private int chosenSlot;
        /**
         * Name typed in the name dialog, sent with `genderCode` in the create command.
         */
        private String roleName;
        /**
         * Name of the sprite in the chosen gender row, sent to the server as the gender choice.
         */
        private String genderCode;
        /**
         * Last character-list reply, kept so the right soft key in gender select can rebuild the
         * list.
         */
        private String savedData;
        /**
         * Indexed like the rows `showGenderSelect` fills: 0 pairs with sprite "54", 1 with "53".
         */
        private String[] genderLabels;
        /**
         * Set when the create reply carries text after "<r>create"; confirming a gender then skips
         * the name dialog.
         */
        private boolean directCreate;
        /** 菜单文字 */
        private String[] menuItems = new String[] {"免注册玩", "登录游戏", "官方网站", "网络设置", "帮助信息", "退出游戏"};
        /**
         * True when a stored user name exists, which changes menu item 0 and adds credentials to
         * the settings dialog.
         */
        private boolean hasAccount;

        public CharSelectScreen() {
                this.genderLabels = new String[] {"女性", "男性"};
                this.coverImage = MainCanvas.loadImage("cover");
                String user;
                // A stored "usr" value whose first char is '\037' counts as no account, the same
                // test `handleCommand` uses before prefilling the login dialog.
                if ((user = MainCanvas.getRecordValue("usr")) != null && user.charAt(0) != '\037') {
                        this.hasAccount = true;
                        this.menuItems[0] = "进入游戏";
                }

                this.slots = new Sprite[3];
        }

        /**
         * Every branch returns -1000; the effect is only in the state changes and the commands or
         * dialogs it triggers.
         */
        public final int handleKey(int code) {
                if (code == -1000) {
                        return -1000;
                } else {
                        // 映射后的按键动作；-6/-7 软键仍按原始键码判断
                        int action = MainCanvas.mapKeyCode(code);
                        String menu;
                        byte[] helpData;
                        // Cover menu: actions 1/2 step the highlight back and 5/6 forward,
                        // wrapping across the six items; action 8 or raw code -6 confirms.
                        if (this.mode == 0) {
                                if (action != 2 && action != 1) {
                                        if (action != 5 && action != 6) {
                                                if (action != 8 && code != -6) {
                                                        return -1000;
                                                } else {
                                                        // Items 0–2 (play, login, website) first show the
                                                        // settings dialog; the action itself runs when its
                                                        // "setted" reply reaches `handleCommand`.
                                                        if (this.selected < 3) {
                                                                this.showSettings();
                                                        } else if (this.selected == 3) {
                                                                // The menu header preselects the current
                                                                // `settingLevel`, and its x: part names the
                                                                // "<setting" reply the menu returns.
                                                                menu = "<menu(bg)(sel:" + MainCanvas.settingLevel + ")(x:" +
                                                                                "\u001b<setting)>\u001b9请设置网络。尝试以下各种连接方式，无任何额外费用";
                                                                String[] options = new String[] {"网络A", "网络B", "高速1", "高速2", "设置说明"};

                                                                for (int i = 0; i < options.length; ++i) {
                                                                        menu = menu + "|[" + i + "]\u001b9" + options[i];
                                                                }

                                                                MainCanvas.gameView.showText(menu);
                                                        } else if (this.selected == 4) {
                                                                // help.dat is passed through `decodeBytes`, with its
                                                                // length cast to a byte, before being read as UTF-8
                                                                // text for the dialog.
                                                                MainCanvas.decodeBytes(helpData = MainCanvas.readResource("/csys/help.dat"), (byte)helpData.length);

                                                                try {
                                                                        MainCanvas.gameView.showText("<pmg(i)(c:[\u001b ]\u786e定|)>\u5e2e助信息\u001d" + new String(helpData, "UTF-8"));
                                                                } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                }
                                                        } else {
                                                                // Item 5 ends the MIDlet; any other index outside
                                                                // 0–4 does nothing.
                                                                if (this.selected == 5) {
                                                                        MainCanvas.midlet.notifyDestroyed();
                                                                }

                                                                return -1000;
                                                        }

                                                        return -1000;
                                                }
                                        } else {
                                                // Forward step wraps from 5 back to 0.
                                                ++this.selected;
                                                if (this.selected > 5) {
                                                        this.selected = 0;
                                                }

                                                return -1000;
                                        }
                                } else {
                                        // Backward step wraps from 0 to 5.
                                        --this.selected;
                                        if (this.selected < 0) {
                                                this.selected = 5;
                                        }

                                        return -1000;
                                }
                        } else {
                                if (this.mode == 60) {
                                        // Gender select: actions 1 and 6 flip between the two
                                        // rows; confirm takes the row, right soft key returns to
                                        // the saved list if one was loaded.
                                        if (action != 1 && action != 6) {
                                                if (code != -6 && action != 8) {
                                                        if (code == -7 && this.savedData != null) {
                                                                this.loadCharacterList(this.savedData);
                                                        }
                                                } else {
                                                        // Reads the sprite name from the row chosen; the
                                                        // rows come from `showGenderSelect`, so index 0 or 1
                                                        // is always filled here.
                                                        this.genderCode = this.slots[this.selected].name;
                                                        // In direct mode the gender alone is sent; otherwise
                                                        // a name input dialog is requested, whose reply
                                                        // comes back as "<name...".
                                                        if (this.directCreate) {
                                                                MainCanvas.sendCommand(this.genderCode);
                                                                MainCanvas.loadProgress = 1;
                                                        } else {
                                                                MainCanvas.sendCommand("\u001b<input(x:" +
                                                                                "\u001b<name)(8)>角色名字（2-4个汉字）");
                                                        }
                                                }

                                                return -1000;
                                        } else {
                                                // With two rows, 1 - selected toggles 0 and 1.
                                                this.selected = 1 - this.selected;
                                                return -1000;
                                        }
                                } else {
                                        // Character list: up/down wrap within `slotCount`, so with
                                        // two saved characters the indices cycle 0, 1, 2 where 2
                                        // is the new-character row.
                                        if (this.mode == 80) {
                                                if (action == 1) {
                                                        --this.selected;
                                                        if (this.selected < 0) {
                                                                this.selected = this.slotCount - 1;
                                                        }
                                                } else if (action == 6) {
                                                        ++this.selected;
                                                        if (this.selected >= this.slotCount) {
                                                                this.selected = 0;
                                                        }
                                                } else if (code != -6 && action != 8) {
                                                        // Right soft key clears the session id and checksum
                                                        // and goes back to the cover menu.
                                                        if (code == -7) {
                                                                MainCanvas.sessionId = "";
                                                                MainCanvas.sessionChecksum = 0;
                                                                this.mode = 0;
                                                        }
                                                } else if (this.savedLines[this.selected] == null) {
                                                        this.showGenderSelect();
                                                } else {
                                                        this.chosenSlot = this.selected;
                                                        this.mode = 90;
                                                        this.selected = 0;
                                                }

                                                return -1000;
                                        }

                                        // Action menu for a saved character: row 0 enters the
                                        // game, row 1 deletes it.
                                        if (this.mode == 90) {
                                                if (action == 1 || action == 6) {
                                                        if (this.selected == 0) {
                                                                this.selected = 1;
                                                        } else {
                                                                this.selected = 0;
                                                        }

                                                        return -1000;
                                                }

                                                if (action == 8 || code == -6) {
                                                        if (this.selected == 0) {
                                                                // The server gets the 1-based slot, so `chosenSlot`
                                                                // 0 sends "sel 1"; mode -2 then waits for the reply.
                                                                MainCanvas.sendCommand("sel " + (this.chosenSlot + 1));
                                                                MainCanvas.loadProgress = 1;
                                                        } else {
                                                                MainCanvas.sendCommand("del " + (this.chosenSlot + 1));
                                                                MainCanvas.loadProgress = 1;
                                                        }

                                                        this.mode = -2;
                                                        return -1000;
                                                }

                                                // Right soft key returns to the list with the first
                                                // row highlighted.
                                                if (code == -7) {
                                                        this.mode = 80;
                                                        this.selected = 0;
                                                        return -1000;
                                                }
                                        }

                                        return -1000;
                                }
                        }
                }
        }

        /**
         * Scans the queue in order; a handled entry is removed and the same index is checked
         * again, since the next entry has shifted into it. Unhandled entries stay and the index
         * advances. A negative result stops the scan and is returned; otherwise the result is 0.
         */
        public final byte update(Vector messages) {
                int index = 0;
                byte result;

                while (true) {
                        if (index < messages.size()) {
                                Object response = messages.elementAt(index);
                                result = 0;
                                // Only non-array entries are treated as text replies; arrays are
                                // left in the queue for other handlers.
                                if (!response.getClass().isArray()) {
                                        result = this.handleCommand((String)response);
                                }

                                if (result != 0) {
                                        // Removes only if the index is still within the vector
                                        // after the command ran.
                                        if (messages.size() > index) {
                                                messages.removeElementAt(index);
                                        }

                                        if (result >= 0) {
                                                continue;
                                        }

                                        break;
                                }

                                ++index;
                                continue;
                        }

                        result = 0;
                        break;
                }

                return result;
        }

        /**
         * Returns 1 when the reply was handled here and 0 when it belongs to another screen.
         */
        private byte handleCommand(String response) {
                String user;
                if (response.startsWith("setted")) {
                        // `selected` still holds the cover item chosen before the settings dialog:
                        // 0 queues the stored "borough" value, 1 opens the login dialog, 2 opens
                        // the web page and ends the MIDlet.
                        if (this.selected == 0) {
                                MainCanvas.messages.addElement(MainCanvas.getRecordValue("borough"));
                        } else if (this.selected == 1) {
                                String prompt = "<input2(x:\u001b<logon)(t:请输入)(24-0)(24-1)>您的帐号";
                                user = MainCanvas.getRecordValue("usr");
                                String password = MainCanvas.getRecordValue("pwd");
                                String message;
                                if (user == null || user.charAt(0) == '\037') {
                                        prompt = prompt + "\u001e您的密码";
                                } else {
                                        prompt = prompt + "\u001d" + user + "\u001e您的密码\u001d" + password;
                                }

                                message = prompt + "\u001f如果输入不完整，将返回封面";
                                MainCanvas.messages.addElement(message);
                        } else if (this.selected == 2) {
                                try {
                                        MainCanvas.midlet.platformRequest("http://game.example");
                                        MainCanvas.midlet.notifyDestroyed();
                                } catch (Exception e) {
                                }
                        }

                        return 1;
                } else if (response.startsWith("<logon")) {
                        int separator = response.indexOf('\036');
                        user = response.substring(6, separator);
                        String password = response.substring(separator + 1);
                        // Both fields must be non-empty to be stored and saved; an incomplete
                        // entry returns to the cover menu, as the dialog footnote says.
                        if (user.length() != 0 && password.length() != 0) {
                                MainCanvas.putRecord("usr", user);
                                MainCanvas.putRecord("pwd", password);
                                MainCanvas.saveRecords();
                                MainCanvas.messages.addElement(MainCanvas.getRecordValue("borough"));
                        } else {
                                this.mode = 0;
                        }

                        return 1;
                } else if (response.startsWith("<r>charset")) {
                        this.selected = 0;
                        this.loadCharacterList(response);
                        MainCanvas.loadProgress = -1;
                        return 1;
                } else if (response.startsWith("<r>finish_getua")) {
                        this.showSettings();
                        return 1;
                } else if (response.startsWith("<r>create")) {
                        this.showGenderSelect();
                        MainCanvas.loadProgress = -1;
                        // "<r>create" is nine characters, so any extra text turns on direct
                        // creation.
                        this.directCreate = response.length() > 9;
                        return 1;
                } else if (response.startsWith("<name")) {
                        // "<name" is five characters; an empty name sends the player back to
                        // gender select, and a non-empty one sends the create command and waits in
                        // mode 110.
                        if (response.length() > 5) {
                                this.roleName = response.substring(5);
                                MainCanvas.sendCommand("<create>" + this.genderCode + ":" + this.roleName);
                                this.mode = 110;
                                MainCanvas.loadProgress = 1;
                        } else {
                                this.showGenderSelect();
                        }

                        return 1;
                } else {
                        return 0;
                }
        }

        private void showSettings() {
                // Out-of-range levels reset to 2 so the five-entry name lookup below stays in
                // bounds.
                if (MainCanvas.settingLevel < 0 || MainCanvas.settingLevel > 4) {
                        MainCanvas.settingLevel = 2;
                }

                StringBuffer buffer = new StringBuffer("<pmg(i)(c:[\u001bsetted]\u786e定|)>设置信息\u001d");
                if (this.hasAccount) {
                        buffer.append("您当前的用户名是:");
                        buffer.append(MainCanvas.getRecordValue("usr"));
                        buffer.append("\u001a您当前的密码是:");
                        buffer.append(MainCanvas.getRecordValue("pwd"));
                        buffer.append("\u001a");
                }

                buffer.append("您当前的连接方式是:");
                buffer.append(new String[] {"网络A", "网络B", "高速1", "高速2", "高速1"}[MainCanvas.settingLevel]);
                buffer.append("，如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。");

                MainCanvas.messages.addElement(buffer.toString());
        }

        /**
         * Loads a frame set and stores it in the first empty slot; when all three slots are full
         * the sprite is not stored.
         */
        private void addSlot(String code) {
                Sprite sprite = MainCanvas.loadFrameSet(code);

                for (int i = 0; i < this.slots.length; ++i) {
                        if (this.slots[i] == null) {
                                this.slots[i] = sprite;
                                return;
                        }
                }

        }

        /**
         * Replaces the slots so row 0 holds sprite "54" and row 1 holds "53", matching
         * `genderLabels`.
         */
        private void showGenderSelect() {
                this.slots = new Sprite[3];
                this.addSlot("54");
                this.addSlot("53");
                this.selected = 0;
                this.mode = 60;
        }

        /**
         * Splits the reply into saved lines; characters from index 3 up to the first ':' name the
         * frame set and the text after ':' is shown as the name, so "abc54:Li" loads "54" and
         * shows "Li".
         */
        private void loadCharacterList(String data) {
                this.savedData = data;
                this.savedLines = new String[3];
                this.slots = new Sprite[3];
                int count = 0;
                MainCanvas.instance.initTokenizer(data, 11, "|[");

                String line;
                while ((line = MainCanvas.instance.nextToken()) != null) {
                        this.savedLines[count] = line;
                        // Each line must contain ':' for this cut to work.
                        String code = line.substring(3, line.indexOf(":"));
                        this.addSlot(code);
                        ++count;
                }

                // 未满三个角色时多出一项“新建角色”
                if (count >= 3) {
                        this.slotCount = 3;
                } else {
                        this.slotCount = count + 1;
                }

                this.selected = 0;
                this.mode = 80;
        }

        /**
         * Clips to one text line and draws the rounded highlight bar, corner size 3.
         */
        private static void fillSelector(Graphics g, int x, int y, int width, int color) {
                g.setClip(x, y, width, MainCanvas.lineHeight);
                g.setColor(color);
                g.fillRoundRect(x, y, width, MainCanvas.lineHeight, 3, 3);
        }

        /**
         * Mode 0 draws the striped cover and menu; the other modes share the background and the
         * 确定/返回 soft keys.
         */
        public final void paint(Graphics g) {
                int x;
                if (this.mode == 0) {
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        x = MainCanvas.screenWidth / 2;
                        // The +1 makes ten stripes reach the bottom despite integer division:
                        // height 208 gives 21-pixel stripes covering 210.
                        int y = MainCanvas.screenHeight / 10 + 1;

                        int row;
                        for (row = 0; row < 10; ++row) {
                                if (row % 2 == 0) {
                                        g.setColor(0x3030d0);
                                } else {
                                        g.setColor(0x3030f0);
                                }

                                g.fillRect(0, y * row, MainCanvas.screenWidth, y);
                        }

                        g.drawImage(this.coverImage, x, 5, 17);
                        g.setColor(0xffffff);
                        // The menu starts six lines above the bottom; with height 208 and line
                        // height 16 that is y 112, and the full list is drawn only when that
                        // clears the cover image.
                        if ((row = MainCanvas.screenHeight - MainCanvas.lineHeight * this.menuItems.length) >= this.coverImage.getHeight
                                        ()) {
                                for (int i = 0; i < this.menuItems.length; ++i) {
                                        String text;
                                        if (this.selected == i) {
                                                text = "【" + this.menuItems[i] + "】";
                                        } else {
                                                text = this.menuItems[i];
                                        }

                                        g.drawString(text, x, row, 17);
                                        row += MainCanvas.lineHeight;
                                }
                        } else {
                                // When space is short, only the highlighted item is drawn,
                                // numbered from 1, below the cover's midpoint, with `drawSlot`
                                // entries 2 and 3 half a line above and a line below it.
                                y = MainCanvas.screenHeight / 2 + this.coverImage.getHeight() / 2;
                                String item = this.selected + 1 + "." + this.menuItems[this.selected];
                                g.drawString(item, x, y, 17);
                                y -= MainCanvas.lineHeight / 2;
                                MainCanvas.instance.drawSlot(g, x - 5, y, 2);
                                y += MainCanvas.lineHeight * 3 / 2;
                                MainCanvas.instance.drawSlot(g, x - 5, y, 3);
                        }

                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        g.drawString("V" + MainCanvas.versionPrefix, 0, 0, 20);
                } else {
                        MainCanvas.instance.drawBackground(g);
                        if (this.mode == 60) {
                                MainCanvas.drawText(g, 0, 0, "选择角色性别：", 0xffffff, 20);
                                int left = MainCanvas.screenWidth / 4;

                                for (x = 0; x < 2; ++x) {
                                        // Gender rows sit 40 pixels apart from a third of the
                                        // screen height; the selected row's sprite draws with
                                        // argument 1 and gets the highlight.
                                        int py = MainCanvas.screenHeight / 3 + x * 40 + 5;
                                        if (x == this.selected) {
                                                this.slots[x].draw(g, left, py, 1, MainCanvas.frameCount);
                                                fillSelector(g, left + 24, py - 20, MainCanvas.okWidth + 32, 0xd8b8a3);
                                        } else {
                                                this.slots[x].draw(g, left, py, 0, MainCanvas.frameCount);
                                        }

                                        MainCanvas.drawText(g, left + 40, py - 20, this.genderLabels[x], 0xffffff, 20);
                                }
                        } else {
                                String text;
                                String label;
                                int cy;
                                Sprite sprite;
                                int dx, py;
                                // List rows are 30 pixels apart; the first empty entry is drawn as
                                // the new-character row, and the loop stops there.
                                if (this.mode == 80) {
                                        for (x = 0; x < 3; ++x) {
                                                if ((text = this.savedLines[x]) == null) {
                                                        label = "【新建角色】";
                                                        if (this.selected == x) {
                                                                fillSelector(g, 27, x * 30 + 16, MainCanvas.okWidth * 3, 0xd8b8a3);
                                                        }

                                                        MainCanvas.drawText(g, 29, x * 30 + 16, label, 0xffffff, 20);
                                                        break;
                                                }

                                                // The name shown is the text after the first ':' of
                                                // the saved line.
                                                cy = text.indexOf(":") + 1;
                                                label = text.substring(cy);
                                                sprite = this.slots[x];
                                                dx = 15;
                                                py = x * 30 + 38;
                                                if (x == this.selected) {
                                                        cy = 1;
                                                } else {
                                                        cy = 0;
                                                }

                                                sprite.draw(g, dx, py, cy, MainCanvas.frameCount);
                                                if (x == this.selected) {
                                                        fillSelector(g, 37, x * 30 + 16, MainCanvas.okWidth * 3, 0xd8b8a3);
                                                }

                                                MainCanvas.drawText(g, 45, x * 30 + 16, label, 0xffffff, 20);
                                        }
                                } else if (this.mode != 90 && this.mode != -2) {
                                        if (this.mode == 110) {
                                                x = MainCanvas.screenWidth / 4;

                                                for (int i = 0; i < this.genderLabels.length; ++i) {
                                                        cy = MainCanvas.screenHeight / 3 + i * 40;
                                                        if (i == this.selected) {
                                                                this.slots[i].draw(g, x, cy, 1, MainCanvas.frameCount);
                                                                fillSelector(g, x + 24, cy - 20, MainCanvas.okWidth + 32, 0xd8b8a3);
                                                        } else {
                                                                this.slots[i].draw(g, x, cy, 0, MainCanvas.frameCount);
                                                        }

                                                        MainCanvas.drawText(g, x + 40, cy - 20, this.genderLabels[i], 0xffffff, 20);
                                                }
                                        }
                                } else {
                                        // Modes 90 and -2 show the chosen character with two
                                        // options at y 60 and 80; the bar sits at 60 + 20 ×
                                        // selected.
                                        this.slots[this.chosenSlot].draw(g, 56, 50, 1, MainCanvas.frameCount);
                                        x = 60 + 20 * this.selected;
                                        fillSelector(g, 64 - MainCanvas.okWidth - 12, x, (MainCanvas.okWidth << 1) + 24, 0xd8b8a3);
                                        MainCanvas.drawText(g, 64 - MainCanvas.okWidth, 60, "进入游戏", 0xffffff, 20);
                                        MainCanvas.drawText(g, 64 - MainCanvas.okWidth, 80, "删除角色", 0xffffff, 20);
                                }
                        }

                        // Soft-key labels are the same in every mode other than the cover menu.
                        MainCanvas.instance.drawSoftKeys(g, "确定", "返回", false);
                }
        }
}
