/*
 * Plays the first scene with real key presses against GameServer, starting each time from a fresh
 * client that enters as 阿强 at tile (4, 4). The tests cover the view following the player, turning
 * and walking on a held key, and talking to NPCs. They also cover changing scene through an event
 * tile, the map cache, a story played with input locked, key 5, and the soft-key and digit menus.
 * Phone.walk waits until the player stands still after each tap, so tile positions can be asserted
 * straight after it.
 */
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The map, against the game server stand-in: the player "阿强" starts at tile (4, 4) of scene aa01. */
public class MapTest {
    TileMap map;

    @Before
    public void enter() throws Exception {
        map = Phone.enterMap();
    }

    @Test
    public void enteringShowsThePlayerAndTheNpcsAndFollowsThePlayer() throws Exception {
        FrameLibrary player = Phone.player();
        assertEquals("阿强", player.labels[0]);
        assertEquals("54", player.spriteName);
        // Four NPCs are placed and sprite 60 is loaded, and the view has not scrolled yet.
        assertEquals(4, ((Vector) Phone.field(map, "npcs")).size());
        assertNotNull(FrameLibrary.find("60"));
        assertEquals(0, Phone.field(map, "scrollY"));
        Phone.walk(Phone.RIGHT, 2);
        Phone.walk(Phone.DOWN, 4);
        assertEquals(8, player.tileY);
        // At tile y 8, scrollY becomes 128 minus half of viewHeight, which centres the view on the
        // player.
        assertEquals(128 - (Integer) Phone.field(map, "viewHeight") / 2, Phone.field(map, "scrollY"));
    }

    @Test
    public void walkingTurnsAndAHeldKeyWalksToTheEdge() throws Exception {
        FrameLibrary player = Phone.player();
        Phone.walk(Phone.LEFT, 1);
        assertEquals(3, player.tileX);
        // facing & 6 ignores the low bit. A step left gives 4, and walking up gives 2.
        assertEquals(4, player.facing & 6);
        Phone.keyDown(Phone.UP);
        // Holding UP walks on from y 4 to the top edge. After 300 ms more at the edge, curY is
        // still 0 and the column is unchanged.
        Phone.waitFor("the edge", () -> player.tileY == 0 && player.curY == player.destY);
        Thread.sleep(300);
        MainCanvas.instance.keyReleased(Phone.UP);
        assertEquals(0, player.curY);
        assertEquals(2, player.facing & 6);
        assertEquals(3, player.tileX);
    }

    @Test
    public void talkingAsksTheServerUnlessTheNpcHasANote() throws Exception {
        // Walking four steps right stops at x 7, beside the NPC. Bumping into it asks the server
        // once with o 1 1001.
        Phone.walk(Phone.RIGHT, 4);
        Phone.waitForWindow("欢迎来到本村");
        assertEquals(1, Phone.count("o 1 1001"));
        assertEquals(7, Phone.player().tileX);
        Phone.press(Phone.FIRE);
        Phone.walk(Phone.LEFT, 5);
        Phone.walk(Phone.DOWN, 4);
        // This NPC has its own note, so its text shows and o 1 1003 is never sent.
        Phone.waitForWindow("今天天气不错");
        assertEquals(0, Phone.count("o 1 1003"));
    }

    @Test
    public void anEventCellChangesTheSceneAndTheMapComesFromTheCacheTheSecondTime() throws Exception {
        // Three steps down reach the event tile, which sends t l 2001. The second scene, 10 tiles
        // wide, then puts the player at x 2. Three more steps lead back, and each map is fetched
        // only once with #map 61, the return trip coming from the cache.
        Phone.walk(Phone.DOWN, 3);
        Phone.waitFor("the second scene", () -> map.mapWidth == 10 && Phone.player().tileX == 2);
        assertTrue(Phone.server.received().contains("t l 2001"));
        Phone.walk(Phone.DOWN, 3);
        Phone.waitFor("the first scene", () -> map.mapWidth == 20 && Phone.player().tileY == 9);
        assertEquals(1, Phone.count("#map 61 aasj"));
        assertEquals(1, Phone.count("#map 61 bbsj"));
        assertTrue(Phone.server.received().contains("#maps 61 aasj,bbsj"));
    }

    @Test
    public void aStoryPlaysInOrderWithInputLockedThenEnds() throws Exception {
        Phone.walk(Phone.UP, 2);
        Phone.walk(Phone.RIGHT, 2);
        Phone.waitForWindow("一个路人走了过来");
        Phone.press(Phone.FIRE);
        // The story moves its walker with input locked. Its last text stays up for more than ten
        // frames until FIRE dismisses it, and only then is storyend sent. By that time NPC 500 has
        // left the NPC list.
        Phone.waitFor("the walker to move", () -> MainCanvas.inputLocked);
        Phone.waitForWindow("他又走了");
        int shown = MainCanvas.frameCount;
        Phone.waitFor("the text to stay until it is dismissed", () -> MainCanvas.frameCount > shown + 10);
        assertTrue(Phone.window().contains("他又走了"));
        Vector npcs = (Vector) Phone.field(map, "npcs");
        for (Object npc : npcs)
            assertNotEquals(500, ((FrameLibrary) npc).npcId);
        assertFalse(Phone.server.received().contains("storyend"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the story's end", () -> Phone.server.received().contains("storyend"));
        // Input is free again: one step down from y 2 lands on y 3.
        Phone.walk(Phone.DOWN, 1);
        assertEquals(3, Phone.player().tileY);
    }

    @Test
    public void key5IsAnsweredAndWalkingGoesOn() throws Exception {
        // Key 5 sends the command 5 once, and the next step from x 4 to x 5 still works.
        Phone.press('5');
        Phone.walk(Phone.RIGHT, 1);
        assertEquals(5, Phone.player().tileX);
        assertEquals(1, Phone.count("5"));
    }

    @Test
    public void softKeyAndDigitMenusAreAskedForOnce() throws Exception {
        // RIGHT_SOFT closes the main menu, and reopening it does not ask the server again, so
        // cache 1 is counted once. Digit 3's menu is likewise requested once, and its answer is
        // saved in the records under 3.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForWindow("主菜单");
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("", Phone.window());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForWindow("主菜单");
        assertEquals(1, Phone.count("cache 1"));
        Phone.press(Phone.RIGHT_SOFT, '3');
        Phone.waitForWindow("快捷菜单");
        assertEquals(1, Phone.count("cache 3"));
        assertNotNull(MainCanvas.getRecordValue("3"));
    }
}
