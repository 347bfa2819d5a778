/*
 * Checks the rules the walk rests on, using a TileMap and a FrameLibrary built directly, and two
 * MainCanvas rules that need no running game. These cover tile events keyed by entry direction,
 * the map edge, route stepping, and a story ending on a map without a walker. They also cover the
 * menu stack's level rule, reading packet fields and the five-entry map cache. set() and map()
 * write private fields by reflection to build a 6 by 5 map with a given event table.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the walk rests on, on TileMap and FrameLibrary alone. */
public class MapRulesTest {
    /**
     * getDeclaredField only looks at the owner's own class, so a field inherited from a superclass
     * is not found here.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Takes the events as triples of tile x, tile y and a value, and packs each triple into four
     * bytes: x, y, then the value low byte first. For example, (1, 2, 4500) becomes 1, 2, 148, 17,
     * because 4500 = 17 * 256 + 148.
     */
    static TileMap map(int... events) throws Exception {
        TileMap map = new TileMap();
        byte[] table = new byte[events.length / 3 * 4];
        for (int i = 0; i < events.length / 3; i++) {
            table[i * 4] = (byte) events[i * 3];
            table[i * 4 + 1] = (byte) events[i * 3 + 1];
            table[i * 4 + 2] = (byte) events[i * 3 + 2];
            table[i * 4 + 3] = (byte) (events[i * 3 + 2] >> 8);
        }
        set(map, "tileEvents", table);
        map.mapWidth = 6;
        map.mapHeight = 5;
        return map;
    }

    @Test
    public void tileEventsFireByTheDirectionTheyAreEnteredFrom() throws Exception {
        // The lookups use coordinates twice the table's, so (2, 2) reads tile (1, 1). The
        // direction argument alone decides whether a value comes back: 5500 answers direction 1
        // but not 6, and 12500 answers direction 5 but not 2.
        TileMap map = map(1, 1, 1500, 2, 1, 5500, 3, 1, 6500, 4, 1, 9000, 5, 1, 12500, 1, 2, 4500, 2, 2, 25000);
        assertEquals(1500, map.getTileEvent(2, 2, 0));
        assertEquals(1500, map.getTileEvent(2, 2, 5));
        assertEquals(0, map.getTileEvent(4, 2, 6));
        assertEquals(5500, map.getTileEvent(4, 2, 1));
        assertEquals(6500, map.getTileEvent(6, 2, 6));
        assertEquals(9000, map.getTileEvent(8, 2, 2));
        assertEquals(0, map.getTileEvent(10, 2, 2));
        assertEquals(12500, map.getTileEvent(10, 2, 5));
        assertEquals(0, map.getTileEvent(2, 4, 1));
        assertEquals(0, map.getTileEvent(4, 4, 5));
        assertEquals(0, map.getTileEvent(3, 4, 0));
        assertEquals(0, map.getTileEvent(0, 0, 0));
    }

    @Test
    public void theMapEdgeStopsAWalkerThatStillTurns() throws Exception {
        // This map has no events. At (0, 0), action 2 is refused by the edge, but the facing still
        // changes to 4. Action 6 moves destY by 2.
        TileMap map = map();
        FrameLibrary walker = new FrameLibrary();
        walker.tryAction(2, map, true, false);
        assertEquals(0, walker.destX);
        assertEquals(4, walker.facing);
        walker.tryAction(6, map, true, false);
        assertEquals(2, walker.destY);
        walker.curX = walker.destX = 10;
        walker.curY = walker.destY = 8;
        // (10, 8) is the far corner of the 6 by 5 map in steps of 2. Actions 5 and 6 both stay put
        // there, although frame changes to 6. Action 1 moves back to y 6.
        walker.tryAction(5, map, true, false);
        walker.tryAction(6, map, true, false);
        assertEquals(10, walker.destX);
        assertEquals(8, walker.destY);
        assertEquals(6, walker.frame);
        walker.tryAction(1, map, true, false);
        assertEquals(6, walker.destY);
    }

    @Test
    public void aRouteIsWalkedOneTileAtATimeWithinTheMap() throws Exception {
        TileMap map = map();
        FrameLibrary walker = new FrameLibrary();
        // Each character of the route is one move. step returns 2 while a move is made and 0 once
        // the route is used up. A move that would leave the map also returns 0 and empties the
        // route.
        walker.route = "52";
        assertEquals(2, walker.step(map));
        assertEquals(2, walker.destX);
        walker.curX = 2;
        assertEquals(2, walker.step(map));
        assertEquals(0, walker.destX);
        walker.curX = 0;
        assertEquals(0, walker.step(map));
        walker.route = "1";
        assertEquals(0, walker.step(map));
        assertEquals("", walker.route);
    }

    @Test
    public void aMapWhoseWalkerIsNotThereStillEndsItsStoryAndTakesKeys() throws Exception {
        Phone.start();
        // With no walker on the map, key -1000 still ends the story by setting storyQueue to null.
        // With input unlocked, a direction key is then answered with -1000, the value Phone.walk
        // waits for.
        TileMap map = map();
        set(map, "storyQueue", new Vector());
        map.handleKey(-1000);
        assertNull(Phone.field(map, "storyQueue"));
        MainCanvas.inputLocked = false;
        assertEquals(-1000, map.handleKey(Phone.RIGHT));
    }

    @Test
    public void aMenuOfALevelBelowAllOthersReplacesThem() {
        // The stack holds c, then d is pushed. b is below both of them, so pushing it replaces the
        // whole stack with that one menu.
        MainCanvas.menuStack = new Stack();
        MainCanvas.pushMenu("<menu(g:c)>c", 'c');
        MainCanvas.pushMenu("<menu(g:d)>d", 'd');
        MainCanvas.pushMenu("<menu(g:b)>b", 'b');
        assertEquals(1, MainCanvas.menuStack.size());
        assertEquals("<menu(g:b)>b", MainCanvas.menuStack.peek());
    }

    @Test
    public void packetFieldsAreReadAsTheServerWritesThem() throws Exception {
        TileMap map = new TileMap();
        // Both readers are private and advance readPos. A value byte from 0 to 127 other than 127
        // is read alone, so 5 takes one byte. A 127 marker is followed by two bytes, low byte
        // first, so 233 and 3 give 3 * 256 + 233 = 1001.
        Method readInt = TileMap.class.getDeclaredMethod("readInt", byte[].class, int.class);
        Method readString = TileMap.class.getDeclaredMethod("readString", byte[].class, int.class);
        readInt.setAccessible(true);
        readString.setAccessible(true);
        Field readPos = TileMap.class.getDeclaredField("readPos");
        readPos.setAccessible(true);
        byte[] packet = {5, 127, (byte) 0xe9, 3, (byte) (128 + 3), 'a', 'b', 0, -3, 127, 1};
        assertEquals(5, readInt.invoke(map, packet, 0));
        assertEquals(1, readPos.get(map));
        assertEquals(1001, readInt.invoke(map, packet, 1));
        assertEquals(4, readPos.get(map));
        assertEquals("ab", readString.invoke(map, packet, 4));
        assertEquals(8, readPos.get(map));
        // A single negative byte is read as it stands (-3). A 127 marker with too few bytes after
        // it returns -1 and leaves readPos at the end. Reading past the end also returns -1.
        assertEquals(-3, readInt.invoke(map, packet, 8));
        assertEquals(-1, readInt.invoke(map, packet, 9));
        assertEquals(packet.length, readPos.get(map));
        assertEquals(-1, readInt.invoke(map, packet, 11));
    }

    @Test
    public void theMapCacheKeepsTheFiveLatestAndMovesAHitToTheEnd() throws Exception {
        // flushMapCache needs a netThread. It stores the pending key and data, clears
        // pendingMapKey, and queues #maps 61 with the cached keys listed oldest first.
        MainCanvas.netThread = new NetThread();
        for (String key : new String[] {"a", "b", "c", "d", "e"}) {
            MainCanvas.pendingMapKey = key;
            MainCanvas.pendingMapData = key.getBytes();
            MainCanvas.flushMapCache();
        }
        assertEquals("#maps 61 a,b,c,d,e", MainCanvas.commands.lastElement());
        assertArrayEquals("a".getBytes(), MainCanvas.getMapCache("a"));
        // Reading a moved it behind e, so adding f drops b, which is now the oldest.
        MainCanvas.pendingMapKey = "f";
        MainCanvas.pendingMapData = new byte[0];
        MainCanvas.flushMapCache();
        assertEquals("#maps 61 c,d,e,a,f", MainCanvas.commands.lastElement());
        assertNull(MainCanvas.getMapCache("b"));
        MainCanvas.pendingMapKey = "d";
        MainCanvas.pendingMapData = new byte[] {7};
        MainCanvas.flushMapCache();
        assertEquals("#maps 61 d,e,a,f,", MainCanvas.commands.lastElement());
        assertArrayEquals(new byte[] {7}, MainCanvas.getMapCache("d"));
        assertNull(MainCanvas.pendingMapKey);
    }
}
