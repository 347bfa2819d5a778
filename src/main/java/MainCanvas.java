/*
 * Runs the client from one canvas whose state is mostly static: the constructor sizes an
 * off-screen buffer and starts run() on its own thread. run() loads decoded tables and saved
 * settings, then loops about every 50 ms. On each pass gameView and an optional overlay take the
 * latched key and the messages vector, then paint into the buffer that paint() copies to the
 * screen. Outgoing text goes through sendCommand, which queues it, drives the progress bar and
 * starts a NetThread when none exists. Settings are a flat key/value vector kept in one
 * record-store record, and images and map data are cached in memory.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
    static MainCanvas instance;
    static Displayable currentScreen;
    static Font font;
    static int lineHeight;
    private static Image backBuffer;
    static Graphics backGraphics;
    static int screenWidth;
    static int screenHeight;
    static int okWidth;
    /**
     * Incremented once per loop pass; keyPressed ignores keys until the first pass has begun.
     */
    static volatile int frameCount;
    static MIDlet midlet;
    private static Display display;
    static String serverSpec;
    static int sessionChecksum;
    /**
     * Text for the views: run() passes this vector to overlay.update and gameView.update on each
     * pass, and sendCommand adds local replies to it.
     */
    static Vector messages = new Vector();
    /**
     * Outgoing command strings queued by sendCommand; emptied when no connection can be made and
     * by sendLogin.
     */
    static Vector commands = new Vector();
    /**
     * Key code not yet taken by the loop; -1000 means none.
     */
    private static volatile int lastKey;
    static volatile boolean keyHeld;
    /**
     * Flat list of name and data pairs in order of use, oldest pair first, so even indices hold
     * names and odd indices byte arrays.
     */
    private static Vector mapCache = new Vector();
    static Screen overlay;
    static GameView gameView;
    static String sessionId = "";
    static NetThread netThread;
    static Random random;
    static volatile boolean inputLocked;
    static Stack menuStack;
    /**
     * Flat list of alternating key and value strings holding the loaded and saved settings.
     */
    private static Vector records;
    /**
     * Progress bar state: negative hides the bar and lets keys through, 1 to 82 runs a looping
     * bar, 201 to 282 fills once and stays full.
     */
    static int loadProgress = -1;
    static Hashtable imageCache;
    static String[] nameTable;
    static String[] indexTable;
    static String[] codeTable;

    static int settingLevel = 2;
    static boolean mapRequested;
    static byte labelMode;
    static boolean autoCombat;
    /**
     * flushMapCache stores this pair and then clears both fields.
     */
    static String pendingMapKey;
    static byte[] pendingMapData;
    /**
     * The overlay's update result for this pass; only 0 lets its key handling and gameView.update
     * run.
     */
    private byte lastResult;
    Vector chatLog;
    public static volatile long tickCounter = 1;
    static String[] headerLines;
    static String[] sceneLines;
    static boolean storyPlaying;
    public static Vector extraItems = new Vector();
    public static int extraCounter = 0;
    public static String versionPrefix;
    /**
     * Tokenizer state shared by initTokenizer and nextToken on the instance, so only one scan can
     * be in progress at a time.
     */
    private String tokenSource;
    private int tokenPos;
    private String tokenDelimiter;

    /**
     * Must run before any static helper, since most of them go through instance, display or the
     * shared vectors; it ends by starting run() on a new thread.
     */
    public MainCanvas(MIDlet midlet, Display display) {
        this.setFullScreenMode(true);
        MainCanvas.midlet = midlet;
        MainCanvas.display = display;
        instance = this;

        currentScreen = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        screenWidth = 176;
        if (screenWidth < this.getWidth())
            screenWidth = this.getWidth();
        screenHeight = 208;
        if (screenHeight < this.getHeight())
            screenHeight = this.getHeight();
        this.setFullScreenMode(true);
        // The back buffer follows the canvas size as reported after full-screen mode is set.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        okWidth = font.stringWidth("确定");
        MainCanvas.backBuffer = Image.createImage(screenWidth, screenHeight);
        MainCanvas.backGraphics = MainCanvas.backBuffer.getGraphics();
        backGraphics.setFont(font);

        imageCache = new Hashtable();
        commands = new Vector();
        records = new Vector();
        menuStack = new Stack();
        random = new Random();
        chatLog = new Vector();
        // -1000 is the no-key value checked by the frame loop.
        lastKey = -1000;
        labelMode = 3;
        new Thread(this).start();
    }

    /**
     * Converts a raw key code to a Canvas game action, or -1 when getGameAction rejects the code.
     */
    public static int mapKeyCode(int keyCode) {
        try {
            return instance.getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only copies the back buffer drawn by run(); anchor 20 is TOP|LEFT.
     */
    protected final void paint(Graphics g) {
        if (MainCanvas.backBuffer != null)
            g.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Latches the key for the frame loop only while no progress bar shows, after the loop has
     * started and while inputLocked is false; otherwise the press is dropped.
     */
    public final void keyPressed(int keyCode) {
        if (MainCanvas.loadProgress < 0 && frameCount > 0) {
            if (inputLocked)
                return;
            lastKey = keyCode;
            keyHeld = true;
        }
    }

    /**
     * Only clears keyHeld; lastKey stays until the loop consumes it.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
    }

    /**
     * Shows the screen and remembers it so Heart.startApp can show it again on resume.
     */
    public static void setScreen(Displayable newScreen) {
        display.setCurrent(newScreen);
        currentScreen = newScreen;
    }

    /**
     * Writes every pair as key:value followed by byte 10, UTF-8 encoded, into one array stored as
     * record 1 of store kop. Example: usr=a and pwd=b give usr:a, newline, pwd:b, newline. Returns
     * false on any exception; the store is closed either way.
     */
    public static boolean saveRecords()
    {
        String line;
        byte[] data;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore ("kop", true);
            data = new byte[0];
            for (int i = 0; i < records.size (); i = i + 2) {
                line = records.elementAt (i) + ":"
                        + records.elementAt (i + 1);
                byte bytes[] = line.getBytes ("UTF-8");
                // Each pair rebuilds the buffer one line plus its newline byte longer.
                byte joined[] = new byte[data.length + bytes.length + 1];
                System.arraycopy (data, 0, joined, 0, data.length);
                System.arraycopy (bytes, 0, joined, data.length, bytes.length);
                joined[joined.length - 1] = 10;
                data = joined;
            }
            // Record ids start at 1, so the first save adds the record and later saves overwrite
            // record 1.
            if (rms.getNumRecords () == 0)
                rms.addRecord (data, 0, data.length);
            else
                rms.setRecord (1, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace ();
            return false;
        } finally {
            try {
                if (rms != null)
                    rms.closeRecordStore ();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Reads record 1 back, splitting on byte 10 and then at each line's first colon, so keys must
     * not contain a colon while values may; empty lines are skipped. Pairs go through putRecord,
     * so they override defaults already loaded. Errors are printed and leave records as it was.
     */
    private static void loadRecords()
    {
        RecordStore rms = null;
        String line = null;
        if (records == null)
            records = new Vector();

        try {
            rms = RecordStore.openRecordStore ("kop", true);
            if (rms.getNumRecords () > 0)
            {
                byte data[] = rms.getRecord (1);
                for (int start = 0, j = 0; j < data.length; j++)
                    if (data[j] == 10)
                    {
                        if (j > start)
                        {
                            byte bytes[] = new byte[j - start];
                            System.arraycopy (data, start, bytes, 0, bytes.length);
                            line = new String (bytes, "UTF-8");
                            start = line.indexOf (":");
                            putRecord (line.substring (0, start), line.substring (start + 1));
                        }
                        // start is reused as the colon index above and reset here to the start of
                        // the next line.
                        start = j + 1;
                    }

            }
        } catch (Exception e) {
            e.printStackTrace ();
        }finally {
            try {
                if (rms != null)
                    rms.closeRecordStore ();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Linear search over even indices; returns the value after the first matching key, or null
     * when absent. key must not be null.
     */
    public static String getRecordValue(String key)
    {
        for (int i = 0; i < records.size (); i = i + 2)
        {
            if (key.equals (records.elementAt (i)))
                return (String) records.elementAt (i + 1);
        }

        return null;
    }

    /**
     * Replaces the value of an existing key in place, keeping its position, or appends the pair at
     * the end, so each key appears once.
     */
    public static void putRecord (String key, String value)
    {
        for (int i = 0; i < records.size (); i = i + 2)
        {
            if (key.equals (records.elementAt (i)))
            {
                records.setElementAt (value, i + 1);
                return;
            }
        }

        records.addElement (key);
        records.addElement (value);
    }

    /**
     * Reads a whole class resource in 128-byte chunks. Any failure, including a missing resource,
     * for which getResourceAsStream gives null, returns null instead of throwing.
     */
    static byte[] readResource(String path) {
        byte[] buf = null;
        InputStream is = null;
        try {
            buf = new byte[128];
            is = instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            buf = baos.toByteArray();
        } catch (Exception e) {
            buf = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return buf;
    }

    /**
     * Reads /csys/<name>.dat, decodes it in place with the array length as seed, then builds the
     * image; a missing or unusable resource yields null.
     */
    public static Image loadImage(String resourceName) {
        byte[] buf;
        try {
            buf = readResource("/csys/" + resourceName + ".dat");
            decodeBytes(buf, (byte) buf.length);
            return Image.createImage(buf, 0, buf.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each image loads once per name and stays in imageCache; nothing is ever evicted.
     */
    public static Image getCachedImage(String name) {
        Image img = (Image) imageCache.get(name);
        if (img == null) {
            img = loadImage(name);
            // A failed load is not cached, so the next call tries the load again.
            if (img != null)
                imageCache.put(name, img);
        }
        return img;
    }

    /**
     * Searches from the newest pair backward; a hit is moved to the end as most recently used and
     * its data returned. A miss returns null.
     */
    public static byte[] getMapCache(String name) {
        byte[] buf = null;
        String key = null;
        for (int i = mapCache.size() - 2; i >= 0; i -= 2)
            if (name.equals(mapCache.elementAt(i))) {
                buf = (byte[]) mapCache.elementAt(i + 1);
                key = (String) mapCache.elementAt(i);
                mapCache.removeElementAt(i + 1);
                mapCache.removeElementAt(i);
                mapCache.addElement(key);
                mapCache.addElement(buf);
                return buf;
            }

        return null;
    }

    /**
     * When more than four pairs are held the oldest is dropped, so at most five remain after the
     * add. The pending pair then replaces a same-name entry or is appended, and the held names are
     * sent. Example: held a,b with pending c sends #maps 61 a,b,c.
     */
    public static void flushMapCache() {
        if (mapCache.size() > 8) {
            // Index 1 is removed before index 0 so the first removal does not shift the second.
            mapCache.removeElementAt(1);
            mapCache.removeElementAt(0);
        }
        StringBuffer sb = new StringBuffer();
        boolean exists = false;
        for (int i = 0; i < mapCache.size(); i += 2) {
            String key = (String) mapCache.elementAt(i);
            if (key.equals(pendingMapKey)) {
                exists = true;
                mapCache.setElementAt(pendingMapData, i + 1);
            }
            sb.append(key);
            sb.append(",");
        }

        if (!exists) {
            mapCache.addElement(pendingMapKey);
            mapCache.addElement(pendingMapData);
            sb.append(pendingMapKey);
        }
        sendCommand("#maps 61 " + sb.toString());
        pendingMapKey = null;
        pendingMapData = null;
    }

    /**
     * ico is a grid of 16×16 cells, nine per row; slot 20 is column 2, row 2, so the image is
     * drawn at x-32, y-32 and clipped to one cell.
     */
    public final void drawIcon(Graphics graphics, int x, int y, int slot) {
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(MainCanvas.getCachedImage("ico"), x - (slot % 9 << 4), y - (slot / 9 << 4), 20);
    }

    /**
     * si is a single row of 9×9 cells; slot n is shown by shifting the image left by 9n.
     */
    public final void drawSlot(Graphics graphics, int x, int y, int slot) {
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(MainCanvas.getCachedImage("si"), x - slot * 9, y, 20);
    }

    /**
     * With both labels set and fullBar true, draws one full-width bar with left text anchored
     * TOP|LEFT (20) and right text TOP|RIGHT (24). Otherwise each non-null label gets its own box,
     * 10 pixels wider than its text, at its bottom corner.
     */
    public final void drawSoftKeys(Graphics g, String left, String right, boolean fullBar) {

        if (left == null || right == null || !fullBar) {
            if (left != null) {
                int w = font.stringWidth(left);
                drawTiledStrip(g, 0, screenHeight - 22, w + 10, 22);
                // drawFrame takes corner coordinates, not a size, so screenHeight is the bottom
                // edge here.
                drawFrame(g, 0, screenHeight - 22, w + 10, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString(left, 5, screenHeight - 18, 20);
            }
            if (right != null) {
                int w1 = font.stringWidth(right);
                drawTiledStrip(g, screenWidth - w1 - 10, screenHeight - 22, w1 + 10, 22);
                drawFrame(g, screenWidth - w1 - 10, screenHeight - 22, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString(right, screenWidth - w1 - 5, screenHeight - 18, 20);
            }
        } else {
            drawTiledStrip(g, 0, screenHeight - 22, screenWidth, 22);
            drawFrame(g, 0, screenHeight - 22, screenWidth, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString(left, 5, screenHeight - 18, 20);
            g.drawString(right, screenWidth - 5, screenHeight - 18, 24);
        }
    }

    /**
     * Fills the rectangle in bands of 32 rows, each showing tou5 from its third row (drawn 2
     * pixels above the band); a last band covers h%32. Example: h=22 gives no full band and one
     * 22-row band.
     */
    public final void drawTiledStrip(Graphics g, int x, int y, int w, int h) {
        for (int i = 0; i < h / 32; i++) {
            g.setClip(x, y, w, 32);
            g.drawImage(getCachedImage("tou5"), x, y - 2, 20);
            y += 32;
        }

        if (h % 32 != 0) {
            g.setClip(x, y, w, h % 32);
            g.drawImage(getCachedImage("tou5"), x, y - 2, 20);
        }
    }

    /**
     * Covers the screen with 48×48 b2 tiles; the bounds allow one extra tile for a partial edge,
     * and the checks skip tiles that would start past it. Width 176 gives columns at 0, 48, 96 and
     * 144.
     */
    public final void drawBackground(Graphics graphics) {
        Image tile = getCachedImage("b2");
        for (int y = 0; y < screenHeight / 48 + 1; y++) {

            int dy = y * 48;
            if (dy >= screenHeight)
                break;
            for (int x = 0; x < screenWidth / 48 + 1; x++)
            {
                int dx = x * 48;
                if (dx >= screenWidth)
                    break;
                graphics.setClip(dx, dy, 48, 48);
                graphics.drawImage(tile, dx, dy, 20);
            }

        }

    }

    /**
     * num holds 7×9 glyphs in a row, digits 0 to 9 then '-' in cell 10 and '+' in cell 11; delta
     * picks which 9-pixel row of glyphs is used. Every character, drawn or not, advances x by 7.
     */
    public final void drawNumber(Graphics graphics, int x, int y, String digits, int delta) {
        Image img = getCachedImage("num");
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            graphics.setClip(x, y, 7, 9);
            if (c >= '0' && c <= '9')
                graphics.drawImage(img, x - 7 * (c - '0'), y - delta * 9, 20);
            else
            if (c == '-')
                graphics.drawImage(img, x - 70, y - delta * 9, 20);
            else
            if (c == '+')
                graphics.drawImage(img, x - 77, y - delta * 9, 20);
            else
            if (c == ':')
                graphics.drawImage(img, x - 77, y - delta * 9, 20);
            x += 7;
        }

    }

    /**
     * Clips to a full-width band one line high at y, so anything drawn taller than lineHeight is
     * cut.
     */
    static void drawText(Graphics graphics, int x, int y, String str, int color, int anchor) {
        graphics.setClip(0, y, screenWidth, lineHeight);
        graphics.setColor(color);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * Draws a two-pixel border inside the box from (x1,y1) to exclusive (x2,y2): black outside,
     * 0xe000e0 inside.
     */
    public static void drawFrame(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
        graphics.setColor(0x000000);
        graphics.drawRect(x1, y1, (x2 - x1) - 1, (y2 - y1) - 1);
        graphics.setColor(0xe000e0);
        graphics.drawRect(x1 + 1, y1 + 1, (x2 - x1) - 3, (y2 - y1) - 3);
    }

    /**
     * Draws the sprite found for id, clipped to its width and 24 rows; nothing is drawn when find
     * returns null.
     */
    public static void drawLabel(Graphics graphics, int x, int y, String id) {
        Sprite img = FrameLibrary.find(id);
        if (img != null) {
            graphics.setClip(x, y, img.width, 24);
            graphics.drawImage(img.image, x, y, 20);
        }
    }

    /**
     * Finds key, given a trailing underscore if it lacks one, and parses the text after it up to
     * the next '#' as '|'-separated tokens: tokens starting with 's' fill sceneLines, with 'h'
     * fill headerLines, others are ignored. Returns false, touching neither array, when the key is
     * absent. Example: x_sA|hB# with key x gives sceneLines {A} and headerLines {B}.
     */
    private boolean parseSection(String content, String key) {
        if (!key.endsWith("_"))
            key = key + "_";
        int index = content.indexOf(key);
        if (index < 0)
            return false;
        // The '#' search starts two characters past the key's position, so a key beginning with
        // '#' does not end its own section.
        int end = content.indexOf("#", index + 2);
        if (end < 0)
            end = content.length();
        String section = content.substring(index + key.length(), end);
        Vector path = new Vector();
        Vector format = new Vector();
        initTokenizer(section, 0, "|");
        String token;
        // nextToken also returns null for an empty field, so a leading or doubled delimiter ends
        // the scan there.
        while ((token = nextToken()) != null) {
            char kind = token.charAt(0);
            String value = token.substring(1);
            if (kind == 's')
                path.addElement(value);
            else if (kind == 'h')
                format.addElement(value);
        }
        headerLines = new String[format.size()];
        format.copyInto(headerLines);
        sceneLines = new String[path.size()];
        path.copyInto(sceneLines);
        return true;
    }

    /**
     * cmd must be non-empty. \033 delivers the rest locally as a message. \034 answers from the
     * record with that key, or else queues a cache request and starts the looping bar. '~' and '`'
     * strip the prefix and start the looping or filling bar. Anything else is queued unchanged.
     */
    public static void sendCommand(String cmd) {
        char first = cmd.charAt(0);
        if (first == '\033') {
            if (cmd.length() > 1)
                messages.addElement(cmd.substring(1));
            return;
        }
        if (first == '\034') {
            String value = MainCanvas.getRecordValue(cmd.substring(1));
            if (value != null) {
                messages.addElement(value);
                return;
            }
            commands.addElement("cache " + cmd.substring(1));
            loadProgress = 1;
        } else if (first == '~') {
            commands.addElement(cmd.substring(1));
            loadProgress = 1;
        } else if (first == '`') {
            commands.addElement(cmd.substring(1));
            loadProgress = 201;
        } else
            commands.addElement(cmd);
        // With commands queued and no NetThread, serverSpec must hold '#' after its first
        // character; the part from '#' names a section of the newproxy record, parsed into
        // headerLines and sceneLines, and serverSpec keeps the text before it. On failure the
        // queue and bar are cleared and an error message is delivered.
        if (netThread == null && commands.size() > 0) {
            String profile = MainCanvas.getRecordValue("newproxy");
            if (serverSpec != null) {
                int pos = serverSpec.indexOf("#");
                if (pos > 0) {
                    String target = serverSpec.substring(pos);
                    if (instance.parseSection(profile, target)) {
                        serverSpec = serverSpec.substring(0, pos);
                        netThread = new NetThread();
                        netThread.start();
                        return;
                    }
                }
            }
            commands.removeAllElements();
            loadProgress = -1;
            messages.addElement("<pmg> 无法建立网络连接");
        }
    }

    /**
     * Loads list.dat, decoded with its length as seed, as UTF-8 lines split on byte 10, in
     * sections each ended by an empty line: the first three become nameTable, indexTable and
     * codeTable, the fourth holds alternating key and value lines stored as records. Lines after
     * the last empty line are not stored.
     */
    public final void run() {
        try {
            byte[] buf = readResource("/csys/list.dat");
            decodeBytes(buf, (byte) buf.length);
            int start = 0;
            int i = 0;
            String line = null;
            Vector lines = new Vector();
            int mode = 0;
            while (start < buf.length) {
                for (i = start; i < buf.length && buf[i] != 10; i++)
                    ;
                if (i != start) {
                    byte[] data = new byte[i - start];
                    System.arraycopy(buf, start, data, 0, data.length);
                    line = new String(data, "UTF-8");
                    lines.addElement(line);
                    start = i + 1;
                } else {
                    start++;
                    if (mode == 0) {
                        nameTable = new String[lines.size()];
                        lines.copyInto(nameTable);
                    } else if (mode == 1) {
                        indexTable = new String[lines.size()];
                        lines.copyInto(indexTable);
                    } else if (mode == 2) {
                        codeTable = new String[lines.size()];
                        lines.copyInto(codeTable);
                    } else if (mode == 3) {
                        // These defaults go in before loadRecords, so saved values replace them.
                        for (int j = 0; j < lines.size(); j += 2)
                            putRecord((String) lines.elementAt(j),
                                    (String) lines.elementAt(j + 1));
                    }
                    lines.removeAllElements();
                    mode++;
                }
            }
            MainCanvas.loadRecords();
            // versionPrefix is the first three characters of the version string from readVersion.
            versionPrefix = readVersion(null).substring(0, 3);
            String level = MainCanvas.getRecordValue("setting");
            if (level != null)
                settingLevel = Integer.parseInt(level);
            gameView = new GameView();
            // Without a saved usr record the intro message is queued for the views; otherwise the
            // character selection overlay is shown.
            if (MainCanvas.getRecordValue("usr") == null) {
                messages.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\033<rule)>\035{chat}欢迎进入《海贼王》网络游戏。\032  《玩家守则》已于海贼王官网\0331http://portal.example\033a公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\032\0331  每周一和周四上午\0339为例行停机维护时间，如果无法登陆，请换个时间再试。");
            } else
                overlay = new CharSelectScreen();
            // Each pass clears the buffer to black, gives lastKey to gameView, updates the overlay
            // and, only when it returns 0, gives it the key and updates gameView; the overlay is
            // painted before gameView, then the progress bar is drawn and the frame pushed to the
            // screen.
            while (true) {
                MainCanvas.frameCount++;
                long startTime = System.currentTimeMillis();
                MainCanvas.backGraphics.setClip(0, 0, screenWidth, MainCanvas.screenHeight);
                MainCanvas.backGraphics.setColor(0);
                MainCanvas.backGraphics.fillRect(0, 0, screenWidth, MainCanvas.screenHeight);
                lastResult = 0;
                // Each handleKey returns the value that replaces lastKey.
                if (lastKey != -1000)
                    lastKey = MainCanvas.gameView.handleKey(lastKey);
                if (MainCanvas.overlay != null) {
                    lastResult = MainCanvas.overlay.update(messages);
                    if (lastResult == 0)
                        lastKey = MainCanvas.overlay.handleKey(lastKey);
                }
                if (lastResult == 0)
                    gameView.update(messages);
                if (MainCanvas.overlay != null)
                    MainCanvas.overlay.paint(MainCanvas.backGraphics);
                gameView.paint(MainCanvas.backGraphics);
                if (loadProgress > 0)
                {
                    // progress bar: frame, then the filled part clipped to the current width
                    Graphics g = MainCanvas.backGraphics;
                    // The bar is an 86×9 box placed at three quarters of the height;
                    // w=loadProgress%100 is the filled width, 1 to 82.
                    int x = screenWidth / 2 - 44;
                    int y = MainCanvas.screenHeight * 3 / 4;
                    int w = loadProgress % 100;
                    g.setClip(x, y, 86, 9);
                    g.drawImage(getCachedImage("jd"), x, y, 20);
                    g.setClip(x + 2, y + 2, w, 5);
                    // The fill comes from jd below its first 9 rows, shifted right by w inside a
                    // 5-row clip.
                    g.drawImage(getCachedImage("jd"), x + 2 + w - 17, y - 9 + 2, 20);
                    // Looping mode runs 1, 4, ... 82 and wraps to 1 at 85; filling mode runs 201
                    // to 282 and then stays at 282, a full 82-pixel bar.
                    loadProgress += 3;
                    if (loadProgress > 200) {
                        if (loadProgress > 282)
                            loadProgress = 282;
                    } else
                    if (loadProgress > 82)
                        loadProgress = 1;
                }
                // serviceRepaints returns only after the pending paint is done, so the buffer is
                // not redrawn while being copied.
                repaint();
                serviceRepaints();
                // Paces frames to about 50 ms: a 30 ms pass sleeps 20 ms, while a pass of 50 ms or
                // more still sleeps 10 ms.
                if ((startTime = System.currentTimeMillis() - startTime) < 50L)
                    Thread.sleep(50L - startTime);
                else
                    Thread.sleep(10L);
            }
        } catch (Exception e) {
            // Any exception ends the loop and its thread for good.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Starts a fresh session: drops the NetThread reference, map cache and queued commands, then
     * sends one multi-line command of credentials (new when usr or pwd is missing), the version
     * line with device model and optional |extra, then #maps 61 and #chs. Clearing netThread first
     * lets sendCommand try a new connection.
     */
    public static void sendLogin(String extra) {
        netThread = null;
        gameView.connected = false;
        mapCache.removeAllElements();
        commands.removeAllElements();
        String user = getRecordValue("usr");
        String pwd = getRecordValue("pwd");
        String version = readVersion(null) + "." + getRecordValue("ver") + "\035"
                + gameView.device.model;
        String authData = "new";
        if (user != null && pwd != null) {
            authData = user + "\037" + pwd + "\036ds";
        }
        if (extra != null)
            version = version + "|" + extra;
        String login = authData + "\n" + version;
        String command = login + "\n#maps 61\n#chs";

        sessionId = "";
        sessionChecksum = 0;
        sendCommand(command);
        loadProgress = 1;
    }

    /**
     * Returns the decoded, trimmed content of ver.dat, with a dot and the uaver record appended
     * when that record exists.
     */
    private static String readVersion(String path) {
        byte[] data = readResource("/csys/ver.dat");
        decodeBytes(data, (byte) data.length);
        String ver = new String(data).trim();
        String sub = getRecordValue("uaver");
        if (sub == null)
            return ver;
        return ver + "." + sub;
    }

    /**
     * XORs each byte, from the end backward, with the byte before it while that byte is still
     * unchanged, then XORs the first byte with seed. Example: {5,6,3} with seed 1 becomes {4,3,5}.
     * Callers pass the length cast to byte, so a 300-byte array uses seed 44; an empty array is
     * left alone.
     */
    public static void decodeBytes(byte[] data, byte seed)
    {
        for (int i = data.length - 1; i > 0; i--)
            data[i] ^= data[i - 1];

        if (data.length > 0)
            data[0] ^= seed;
    }

    /**
     * Each spec carries its level as the character after (g:. An empty stack or level 'a' starts
     * over with this spec; a higher level is pushed on top, an equal level replaces the top, and a
     * lower level pops entries until the top is at most its level or the stack empties. Example:
     * levels b,c with a new b pops c and replaces b.
     */
    public static void pushMenu(String menuSpec, char level)
    {
        char topLevel;

        if (menuStack.empty ())
        {
            menuStack.addElement (menuSpec);
            return;
        }
        if (level == 'a')
        {
            menuStack.removeAllElements ();
            menuStack.addElement (menuSpec);
            return;
        }
        do
        {
            String menu = (String)menuStack.peek ();
            topLevel = menu.charAt (menu.indexOf ("(g:") + 3);
            if (level > topLevel)
                menuStack.push (menuSpec);
            else if (level == topLevel) 
            {
                menuStack.pop ();
                menuStack.push (menuSpec);
            }
            else
            {
                menuStack.pop ();
                // a level below all the others replaces them
                if (menuStack.empty ())
                {
                    menuStack.push (menuSpec);
                    return;
                }
            }
        }while(level < topLevel);
    }

    /**
     * Reads c/<name>.chj and wraps it in a Sprite with that name; returns null when the resource
     * cannot be read.
     */
    static Sprite loadFrameSet(String name) {
        byte bytes[] = readResource("c/" + name + ".chj");
        if (bytes != null) {
            return new Sprite(bytes, name);

        } else {

            return null;
        }
    }

    /**
     * Returns the next field and moves past its delimiter. An empty field returns null after
     * skipping the delimiter, just as the end of input does. Example: a||b yields a, then null.
     */
    public final String nextToken() {
        String s = null;
        int index = tokenSource.indexOf(tokenDelimiter, tokenPos);
        if (index == tokenPos)
            tokenPos = index + 1;
        else if (index > tokenPos) {
            s = tokenSource.substring(tokenPos, index);
            tokenPos = index + 1;
        } else if (tokenPos < tokenSource.length()) {
            s = tokenSource.substring(tokenPos);
            tokenPos = tokenSource.length() + 1;
        }
        return s;
    }

    /**
     * Must be called before nextToken; start is the index where scanning begins.
     */
    public final void initTokenizer(String source, int start, String delimiter) {
        tokenSource = source;
        tokenPos = start;
        tokenDelimiter = delimiter;
    }
}
