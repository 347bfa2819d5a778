/*
 * Turns one markup string into laid-out text rows and draws them as a framed panel above the soft
 * keys; for a menu it also keeps each item's value and a movable selection. setText must run
 * first: it resets and fills lines, values, hasChoices, headerRows and the selection, which
 * handleKey changes and paint reads. handleKey moves the selection or scrolls, and enters or
 * leaves the per-item choice mode kept in picked. On a final choice it closes the panel through
 * MainCanvas.gameView and sends prefix plus value. paint also moves top so the selected row stays
 * in view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 文字面板：消息窗口 "&lt;pmg"、菜单 "&lt;menu" 或聊天文字 "&lt;qmsg"，用 TextLayout 绘制。
 * <p>
 * 选项：(x:前缀) 发送内容的前缀，(c:[值]文字|[值]文字) 软键上的选择（菜单中为带 \030 的项目的操作），
 * (g:级别) 菜单级别，(sel:N) 初始选择，(bg) 绘制背景。
 */
public final class Bubble {
    int slot;
    int style;
    int timeout;
    int posX;
    int posY;
    int anchor;
    /** 显示的内容 */
    String markup;
    /** 可见行数 */
    private int rows;
    private String prefix;
    private char level;
    private boolean background;
    private String[] choiceValues;
    private String[] choiceLabels;
    /** 标题和正文（菜单为标题和各项）的各行 */
    Vector lines = new Vector();
    private int headerRows;
    /** 菜单各项的值，不是菜单时为 null */
    private String[] values;
    private boolean[] hasChoices;
    private int selected;
    private int top;
    /** 正在选择操作的菜单项，-1 表示没有 */
    private int picked = -1;

    public Bubble(int rows) {
        this.rows = rows;
    }

    /** Takes the markup; a "&lt;qmsg&gt;" without options adds its text to what is shown. */
    final void setText(String text) {
        int pos = 0;
        // Only a bare "<qmsg>" on a panel that already has rows appends; the old options, values
        // and header stay, and top jumps so the newest rows fill the view, e.g. 10 lines and 7
        // rows give top 3.
        if (text.startsWith("<qmsg>") && lines.size() > 0) {
            addRows(text.substring(6));
            top = Math.max(0, lines.size() - rows);
            return;
        }
        markup = text;
        prefix = "";
        level = 0;
        background = false;
        choiceValues = null;
        lines.removeAllElements();
        values = null;
        // Reset before the options are read, so a (sel:N) option overrides the zero.
        selected = top = 0;
        picked = -1;
        boolean menu = text.startsWith("<menu");
        if (text.startsWith("<")) {
            pos = text.indexOf('(');
            int end = text.indexOf('>');
            // indexOf gives -1 when there is no '(' at all, which skips the loop; otherwise each
            // pass expects pos on a '(' and takes the text up to the next ')', so options must
            // follow each other directly, e.g. "<menu(g:1)(sel:2)>" reads g:1, then sel:2, then
            // stops on '>'.
            while (pos > 0 && pos < end) {
                int close = text.indexOf(')', pos);
                String option = text.substring(pos + 1, close);
                if (option.startsWith("x:"))
                    prefix = option.substring(2);
                else if (option.startsWith("g:"))
                    level = option.charAt(2);
                else if (option.startsWith("sel:"))
                    selected = Integer.parseInt(option.substring(4));
                else if (option.equals("bg"))
                    background = true;
                else if (option.startsWith("c:")) {
                    Vector parts = split(option.substring(2), '|');
                    choiceValues = new String[parts.size()];
                    choiceLabels = new String[parts.size()];
                    for (int i = 0; i < parts.size(); i++) {
                        String part = (String) parts.elementAt(i);
                        int mark = part.indexOf(']');
                        // A part "[v]label" gives value v and that label; a part without ']' gives
                        // a null value and keeps the whole part as its label.
                        choiceValues[i] = mark > 0 ? part.substring(1, mark) : null;
                        choiceLabels[i] = part.substring(mark + 1);
                    }
                }
                pos = close + 1;
                // The '>' is searched again after each option, so a '>' inside an option value
                // does not end the header.
                end = text.indexOf('>', pos);
            }
            pos = end + 1;
        }
        // Done before text is cut down to its body, so pushMenu gets the full markup, the same
        // string kept in markup.
        if (level != 0)
            MainCanvas.pushMenu(text, level);
        text = text.substring(pos);
        if (menu) {
            Vector parts = split(text, '|');
            // A first part that starts with '[' is already an item, so there is no title row; e.g.
            // "<menu>标题|[a]甲|[b]乙" gives headerRows 1, values {a, b} and three rows.
            int first = ((String) parts.firstElement()).startsWith("[") ? 0 : 1;
            headerRows = first;
            values = new String[parts.size() - first];
            hasChoices = new boolean[values.length];
            for (int i = 0; i < parts.size(); i++) {
                String part = (String) parts.elementAt(i);
                if (i >= first) {
                    int mark = part.indexOf(']');
                    values[i - first] = part.substring(1, mark);
                    // A \030 after the first character marks an item whose fire key opens the (c:)
                    // choices instead of sending its value.
                    hasChoices[i - first] = part.indexOf('\030') > 0;
                    part = part.substring(mark + 1);
                }
                TextLayout row = new TextLayout();
                row.layoutText(part, 0, MainCanvas.screenWidth - 16, '9', '9');
                lines.addElement(row);
            }
            // An out-of-range (sel:N) falls back to the first item.
            if (selected >= values.length)
                selected = 0;
        } else {
            // \035 ends a title; when it is missing, title is -1, headerRows becomes 0 and
            // substring(0) lays out the whole text as body.
            int title = text.indexOf('\035');
            if (title > 0)
                addRows(text.substring(0, title));
            headerRows = lines.size();
            addRows(text.substring(title + 1));
        }
    }

    private void addRows(String text) {
        char flag = '9';
        int pos = 0;
        while (pos < text.length()) {
            TextLayout row = new TextLayout();
            int next = row.layoutText(text, pos, MainCanvas.screenWidth - 16, flag, '9');
            // layoutText returns where the next row starts; when it does not advance, one
            // character is skipped so the loop always ends.
            pos = next > pos ? next : pos + 1;
            // The flag state left by this row is passed to the next, so a setting begun before a
            // wrap carries into the following rows.
            flag = TextLayout.currentFlag;
            lines.addElement(row);
        }
    }

    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty parts are kept, e.g. "a||b" gives a, an empty part and b; text with no separator
        // gives one part.
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    /**
     * Up and down move the selection or scroll; fire or the left soft key takes the item or the
     * first choice, the right soft key the second choice or back. A choice is sent as prefix + value.
     */
    final void handleKey(int key) {
        int action = MainCanvas.mapKeyCode(key);
        // In choice mode the choices are counted instead of the items; with nothing to select,
        // count is 0 and up and down scroll instead.
        int count = picked >= 0 ? choiceLabels.length : values != null ? values.length : 0;
        if (action == 1 || action == 6) {
            if (count > 0)
                selected = (selected + (action == 1 ? count - 1 : 1)) % count;
            else
                top = Math.max(0, Math.min(lines.size() - rows, top + (action == 1 ? -1 : 1)));
            return;
        }
        // Fire or the left soft key (-6) confirms, the right soft key (-7) goes back, and every
        // other key is ignored.
        boolean ok = action == 8 || key == -6;
        if (!ok && key != -7)
            return;
        String value = null;
        if (values != null) {
            // Back in choice mode returns the selection to the item and leaves the panel open.
            if (!ok && picked >= 0) {
                selected = picked;
                picked = -1;
                return;
            }
            // Confirming a choice joins the item's value and the choice's value, e.g. "buy" and "
            // 2" send prefix + "buy 2".
            if (ok && picked >= 0)
                value = values[picked] + choiceValues[selected];
            else if (ok && choiceValues != null && hasChoices[selected]) {
                // The item is kept in picked and the first choice is selected; paint then lists
                // the choice labels under the header.
                picked = selected;
                selected = 0;
                return;
            } else if (ok)
                value = values[selected];
        } else if (choiceValues != null) {
            // Fire takes choice 0 and back choice 1; a missing choice or one without a value
            // leaves the panel open.
            int choice = ok ? 0 : 1;
            if (choice >= choiceValues.length || choiceValues[choice] == null)
                return;
            value = choiceValues[choice];
        }
        // Back is requested only when nothing was chosen and the panel has a menu level, so the
        // menu below it is shown again.
        MainCanvas.gameView.close(this, value == null && level != 0);
        // Nothing is sent when both prefix and value are empty.
        if (value != null && prefix.length() + value.length() > 0)
            MainCanvas.sendCommand(prefix + value);
    }

    final void paint(Graphics g) {
        MainCanvas canvas = MainCanvas.instance;
        int rowHeight = Math.max(MainCanvas.lineHeight + 2, 18);
        // In choice mode the header rows are followed by one row per choice label.
        int total = picked >= 0 ? headerRows + choiceLabels.length : lines.size();
        if (values != null) {
            int row = headerRows + selected;
            // Scrolls down so the selected row is the last visible one, or up so it sits after
            // headerRows rows, e.g. headerRows 1, rows 7 and selected 8 give row 9 and top 3.
            if (row >= top + rows)
                top = row - rows + 1;
            else if (row < top + headerRows)
                top = Math.max(0, row - headerRows);
        }
        int shown = Math.min(rows, total - top);
        int w = MainCanvas.screenWidth - 8;
        int h = shown * rowHeight + 8;
        // The panel's bottom edge sits 24 pixels above the screen bottom, leaving room for the
        // soft key labels.
        int y = MainCanvas.screenHeight - 24 - h;
        if (background)
            canvas.drawBackground(g);
        canvas.drawTiledStrip(g, 4, y, w, h);
        MainCanvas.drawFrame(g, 4, y, 4 + w, y + h);
        for (int i = 0; i < shown; i++) {
            int index = top + i;
            TextLayout row;
            if (index >= headerRows && picked >= 0) {
                // Choice rows are laid out anew on every paint rather than kept in lines.
                row = new TextLayout();
                row.layoutText(choiceLabels[index - headerRows], 0, w - 8, '9', '9');
            } else
                row = (TextLayout) lines.elementAt(index);
            int rowY = y + 4 + i * rowHeight;
            if (values != null && index - headerRows == selected) {
                // The clip limits the highlight to this row; it is reset to the whole screen after
                // the loop.
                g.setClip(6, rowY, w - 4, rowHeight);
                g.setColor(0xd8b8a3);
                g.fillRoundRect(6, rowY, w - 4, rowHeight, 3, 3);
            }
            row.drawLine(g, 0xffffff, 8, rowY, false);
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // A menu gets fixed labels; other panels show their first choice label, and a right label
        // only when a second, non-empty one exists.
        if (values != null)
            canvas.drawSoftKeys(g, "确定", "返回", false);
        else if (choiceValues != null)
            canvas.drawSoftKeys(g, choiceLabels[0], choiceLabels.length > 1 && choiceLabels[1].length() > 0 ? choiceLabels[1] : null, false);
        else
            canvas.drawSoftKeys(g, "确定", null, false);
    }
}
