/*
 * Starts the client with no server and walks the welcome window and cover menu by key presses.
 * Each test checks which window an item opens through Phone.window(), the settingLevel kept in
 * MainCanvas, or records that must survive Phone.restart().
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The start of Heart up to the cover menu, with no server. */
public class StartTest {
    @Before
    public void firstStart() throws Exception {
        Phone.start();
        Phone.waitForWindow("欢迎进入");
    }

    /**
     * An empty window() shows that the welcome window has closed.
     */
    private void toCover() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the cover", () -> MainCanvas.overlay instanceof CharSelectScreen);
        assertEquals("", Phone.window());
    }

    @Test
    public void welcomeEnterShowsTheCover() throws Exception {
        toCover();
        assertEquals("1.0", MainCanvas.versionPrefix);
    }

    @Test
    public void welcomeQuitEndsTheMidlet() throws Exception {
        Phone.pressToQuit(Phone.RIGHT_SOFT);
    }

    @Test
    public void coverWrapsUpToQuitAndDownToTheFirstItem() throws Exception {
        toCover();
        // Six DOWNs come back round to the first of the cover's six items, and the later UP from
        // that item wraps to quit.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("设置信息");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the server choice", () -> Phone.window().contains("选择服务器"));
        Phone.press(Phone.RIGHT_SOFT, Phone.UP);
        Phone.pressToQuit(Phone.FIRE);
    }

    @Test
    public void networkSettingIsStoredAndNamedAfterARestart() throws Exception {
        toCover();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("请设置网络");
        // Two UPs and FIRE store network level 0 and close the window.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor("the level", () -> MainCanvas.settingLevel == 0);
        assertEquals("", Phone.window());
        Phone.restart();
        // Either the cover or a window ends the wait, so LEFT_SOFT and FIRE reach the first item's
        // summary, which must name the stored level.
        Phone.waitFor("the cover", () -> MainCanvas.overlay instanceof CharSelectScreen || !Phone.window().isEmpty());
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        Phone.waitForWindow("网络A");
    }

    @Test
    public void helpWindowClosesBackToTheCover() throws Exception {
        toCover();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("帮助信息");
        assertTrue(Phone.window().contains("方向键"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("", Phone.window());
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitForWindow("设置信息");
    }

    @Test
    public void siteOpensThePageAndEnds() throws Exception {
        toCover();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("设置信息");
        Phone.pressToQuit(Phone.LEFT_SOFT);
    }

    @Test
    public void recordsKeepValuesWithColonsAcrossARestart() throws Exception {
        // A second put for the same key and values holding colons must come back whole after the
        // restart; newproxy is expected to be present although this test never puts it.
        MainCanvas.putRecord("usr", "a:b");
        MainCanvas.putRecord("pwd", "p");
        MainCanvas.putRecord("usr", "a:b:c");
        assertTrue(MainCanvas.saveRecords());
        Phone.restart();
        assertEquals("a:b:c", MainCanvas.getRecordValue("usr"));
        assertEquals("p", MainCanvas.getRecordValue("pwd"));
        assertNotNull(MainCanvas.getRecordValue("newproxy"));
    }

    @Test
    public void settingsSummaryFallsBackToTheMiddleLevel() throws Exception {
        toCover();
        // Level 7 is out of range, so opening the summary falls back to level 2, shown as 高速1.
        MainCanvas.settingLevel = 7;
        Phone.press(Phone.FIRE);
        Phone.waitForWindow("高速1");
        assertEquals(2, MainCanvas.settingLevel);
    }
}
