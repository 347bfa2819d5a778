import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts Heart in MicroEmulator's headless device and presses its keys, as a player would. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameServer server;

    /** Starts the game server stand-in on the port the client's data names. */
    static void startServer() throws Exception {
        // One server serves every test. Only its received commands are cleared each time.
        if (server == null)
            server = GameServer.start(7070);
        synchronized (server) {
            server.received.clear();
        }
    }

    /** Starts Heart with empty record stores. */
    static void start() throws Exception {
        // Heart's record stores live in this folder, since "--rms file" is used.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        restart();
    }

    /** Ends the running game, if any, and starts Heart again on the record stores it left. */
    @SuppressWarnings("deprecation")
    static void restart() throws Exception {
        // The frame loop is stopped on its own thread so an old game cannot keep drawing.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (frame.getClassName().equals("MainCanvas") && frame.getMethodName().equals("run"))
                    thread.stop();
        // The system class loader keeps these static fields across starts, so they are reset by
        // hand.
        MainCanvas.overlay = null;
        MainCanvas.gameView = null;
        MainCanvas.netThread = null;
        MainCanvas.messages.removeAllElements();
        MainCanvas.loadProgress = -1;
        MainCanvas.inputLocked = false;
        MainCanvas.frameCount = 0;
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "Heart"});
        // Keys sent before the first frames and the game view exist would be lost.
        waitFor("the first frames", () -> MainCanvas.frameCount > 3 && MainCanvas.gameView != null);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // Keys are ignored while loading or while a story locks input.
            waitFor("keys to be taken", () -> MainCanvas.loadProgress < 0 && !MainCanvas.inputLocked);
            keyDown(key);
            int frame = MainCanvas.frameCount;
            // The key is held for more than one frame so the loop sees it down.
            waitFor("a frame", () -> MainCanvas.frameCount > frame + 1);
            MainCanvas.instance.keyReleased(key);
            int after = MainCanvas.frameCount;
            waitFor("a frame", () -> MainCanvas.frameCount > after + 1);
        }
    }

    /**
     * Presses a key while the frame loop sleeps: a frame that is handing on the last key would
     * overwrite a key pressed meanwhile with what it hands back.
     */
    static void keyDown(int key) throws InterruptedException {
        // The frame loop counts as asleep when a thread's top frames are sleep called from
        // MainCanvas.
        waitFor("the frame loop to sleep", () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] frames = thread.getStackTrace();
                if (frames.length > 1 && frames[0].getMethodName().equals("sleep") && frames[1].getClassName().equals("MainCanvas"))
                    return true;
            }
            return false;
        });
        MainCanvas.instance.keyPressed(key);
    }

    /** Presses a key that ends the MIDlet, and waits until it has ended. */
    static void pressToQuit(int key) throws InterruptedException {
        keyDown(key);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Heart));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each wait fails after 10 seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The rows of the window or menu on top, as TextLayout laid them out. */
    static String window() {
        // The first element of lines is the window on top; with none the text is empty.
        return MainCanvas.gameView.lines.isEmpty() ? "" : rows((Bubble) MainCanvas.gameView.lines.firstElement());
    }

    static String rows(Bubble panel) {
        StringBuilder text = new StringBuilder();
        for (Object row : panel.lines)
            text.append(((TextLayout) row).lineBuffer).append('\n');
        return text.toString();
    }

    /** A private field of one of the game's objects. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The mode of the cover and role screen (0 cover, 60 gender choice, 80 role list, 90 role actions). */
    static int mode() {
        // Any other overlay gives -1.
        return MainCanvas.overlay instanceof CharSelectScreen ? (Integer) field(MainCanvas.overlay, "mode") : -1;
    }

    /** From the welcome window of a first start: the cover, then 免注册玩 to the server's answer. */
    static void playWithoutAccount() throws Exception {
        waitForWindow("欢迎进入");
        press(LEFT_SOFT, FIRE);
        waitForWindow("设置信息");
        press(LEFT_SOFT);
        waitForWindow("选择服务器");
        press(FIRE);
    }

    /** From a first start to the map, as the new account's first role "阿强". */
    static TileMap enterMap() throws Exception {
        startServer();
        start();
        playWithoutAccount();
        waitFor("the gender choice", () -> mode() == 60);
        press(FIRE);
        RolesTest.name("阿强");
        waitFor("the role list", () -> mode() == 80);
        press(FIRE, FIRE);
        waitFor("the map", () -> MainCanvas.overlay instanceof TileMap && ((TileMap) MainCanvas.overlay).mapWidth == 20 && player() != null);
        return (TileMap) MainCanvas.overlay;
    }

    static FrameLibrary player() {
        return MainCanvas.overlay instanceof TileMap ? (FrameLibrary) field(MainCanvas.overlay, "player") : null;
    }

    /**
     * Taps a direction key, released as soon as the frame loop has taken it (a key still held two
     * frames later walks on), and waits until the player stands still.
     */
    static void walk(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            waitFor("keys to be taken", () -> MainCanvas.loadProgress < 0 && !MainCanvas.inputLocked);
            keyDown(key);
            // The key slot reads -1000 once the loop has taken the key.
            waitFor("the key to be taken", () -> (Integer) field(MainCanvas.instance, "lastKey") == -1000);
            MainCanvas.instance.keyReleased(key);
            waitFor("the player to stop", () -> player() != null && player().curX == player().destX && player().curY == player().destY);
        }
    }

    static int count(String command) {
        // Counts commands equal to the text, not ones that contain it.
        return (int) server.received().stream().filter(command::equals).count();
    }

    /** Waits for a window holding the text. */
    static void waitForWindow(String text) throws InterruptedException {
        waitFor("a window with " + text, () -> window().contains(text));
    }
}
