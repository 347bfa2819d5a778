/*
 * Drives whole combats by pressing keys on a running client that talks to GameServer. practice()
 * and pirate() reach the combat screen from the map, and menu() waits until the action menu is
 * back. unit() looks up a fighter by id in the screen's private units list. The tests check the
 * screen's private state through Phone.field, the commands the server received, and where the
 * player ends up afterwards.
 */
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Combat, against the game server stand-in: "练习战斗" of the main menu fights a dummy (id 11, hp 100)
 * with nothing in the bag; the pirate NPC fights with an assistant (id 2), items and skills.
 */
public class CombatTest {
    TileMap map;

    @Before
    public void enter() throws Exception {
        // Each test starts from a fresh client standing on the first scene as the new role.
        map = Phone.enterMap();
    }

    /**
     * From the map, the left soft key opens the main menu, and two steps down reach the practice
     * entry.
     */
    static CombatScreen practice() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForWindow("练习战斗");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        return menu();
    }

    /**
     * The walk goes two right, five down and two right, and ends at (8, 9). Pressing up from there
     * faces the pirate, and the left soft key accepts its challenge.
     */
    static CombatScreen pirate() throws Exception {
        Phone.walk(Phone.RIGHT, 2);
        Phone.walk(Phone.DOWN, 5);
        Phone.walk(Phone.RIGHT, 2);
        Phone.press(Phone.UP);
        Phone.waitForWindow("要打一架吗");
        Phone.press(Phone.LEFT_SOFT);
        return menu();
    }

    /**
     * The menu only counts as back when all three conditions hold. Waiting for all of them keeps a
     * test from pressing keys into a round that is still playing.
     */
    static CombatScreen menu() throws Exception {
        Phone.waitFor("the combat menu", () -> MainCanvas.overlay instanceof CombatScreen && cursor() == 0
                && (Boolean) Phone.field(MainCanvas.overlay, "showHp"));
        return (CombatScreen) MainCanvas.overlay;
    }

    /**
     * menuCursor is a byte. It reads -1 while auto combat runs the rounds.
     */
    static int cursor() {
        return (Byte) Phone.field(MainCanvas.overlay, "menuCursor");
    }

    /**
     * This is a linear search by id and returns null when no unit matches.
     */
    static FrameLibrary unit(int id) {
        for (Object unit : (Vector) Phone.field(MainCanvas.overlay, "units"))
            if (((FrameLibrary) unit).id == id)
                return (FrameLibrary) unit;
        return null;
    }

    @Test
    public void aCombatShowsTheMapBothSidesTheCountdownAndTheMenu() throws Exception {
        CombatScreen combat = pirate();
        assertNotNull(combat.background);
        // There are three units: the player (1), the assistant and the enemy (11).
        assertEquals(3, ((Vector) Phone.field(combat, "units")).size());
        assertEquals("阿强", unit(1).labels[0]);
        assertTrue(unit(1).highlighted);
        // The two sides face opposite ways: 0 for the player's side and 1 for the enemy.
        assertEquals(0, unit(1).facing);
        assertEquals(1, unit(11).facing);
        assertEquals(1, combat.playerSide);
        assertTrue((Boolean) Phone.field(combat, "showHp"));
        assertTrue((Integer) Phone.field(combat, "countdown") > 0);
        // The width is only checked after a pause, once some frames have run.
        Thread.sleep(200);
        assertEquals(24, unit(1).width);
    }

    @Test
    public void anAttackPicksATargetAndPlaysTheRound() throws Exception {
        CombatScreen combat = practice();
        // FIRE on the first entry picks a target, which starts on the dummy 11. With a single
        // enemy, DOWN leaves the target where it is.
        Phone.press(Phone.FIRE);
        assertTrue(unit(11).targeted);
        Phone.press(Phone.DOWN);
        assertTrue(unit(11).targeted);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a floating number", () -> ((Vector) Phone.field(combat, "effects")).size() > 0);
        // The round the server plays takes the dummy from 100 to 65 and leaves the player at 90.
        Phone.waitFor("the bars to change", () -> unit(11).hp == 65 && unit(1).hp == 90);
        assertTrue(Phone.server.received().contains("attack 11"));
        menu();
        // eft is sent during the round, and the test checks it once the menu is back.
        assertTrue(Phone.server.received().contains("eft"));
    }

    @Test
    public void anEmptyBagAndNoSkillsSayWhyAndTheMenuReturns() throws Exception {
        practice();
        // DOWN then FIRE opens the bag. Since the bag is empty, the 行囊 window appears, and FIRE
        // returns to the menu. Two DOWNs from there reach the skills.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("行囊");
        Phone.press(Phone.FIRE);
        menu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("战斗技能");
    }

    @Test
    public void itemsAndSkillsAreChosenThenTargeted() throws Exception {
        pirate();
        // The skill list of the pirate fight holds 火球. Choosing it asks for a target, and
        // confirming sends fire 11.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("火球");
        Phone.press(Phone.FIRE);
        Phone.waitFor("a target", () -> unit(11).targeted);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the skill", () -> Phone.server.received().contains("fire 11"));
    }

    @Test
    public void winningReturnsToTheMapWhereThePlayerWas() throws Exception {
        pirate();
        // Each round the player picks and confirms an attack, then the assistant's menu comes up
        // and is played the same way. Only the first round brings the menu back, because the
        // second round wins.
        for (int round = 0; round < 2; round++) {
            Phone.press(Phone.FIRE, Phone.FIRE);
            Phone.waitFor("the assistant's menu", () -> (Boolean) Phone.field(MainCanvas.overlay, "assistantMode") && cursor() == 0);
            Phone.press(Phone.FIRE, Phone.FIRE);
            if (round == 0)
                menu();
        }
        Phone.waitFor("the map", () -> MainCanvas.overlay instanceof TileMap && Phone.player() != null);
        // The player is back on (8, 9), the tile where the walk to the pirate ended, and can still
        // walk left to x 7.
        assertEquals(8, Phone.player().tileX);
        assertEquals(9, Phone.player().tileY);
        Phone.walk(Phone.LEFT, 1);
        assertEquals(7, Phone.player().tileX);
    }

    @Test
    public void aTurnWhoseTimeRunsOutIsPlayedWithoutThePlayer() throws Exception {
        CombatScreen combat = practice();
        Phone.press(Phone.FIRE);
        assertTrue(unit(11).targeted);
        // The target is picked but never confirmed. Once the countdown drops below 0, the target
        // is cleared and the turn is played without a player action.
        Phone.waitFor("half the countdown", () -> (Integer) Phone.field(combat, "countdown") < 12);
        Phone.waitFor("the countdown to run out", () -> (Integer) Phone.field(combat, "countdown") < 0);
        assertFalse(unit(11).targeted);
        Phone.waitFor("the enemy's answer", () -> unit(1).hp == 90);
        menu();
        // The dummy still has 100 hp because no attack was made.
        assertEquals(100, unit(11).hp);
    }

    @Test
    public void escapingEndsTheCombat() throws Exception {
        practice();
        // UP then FIRE from the first entry escapes. The player returns to x 4 and escape is sent
        // to the server.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor("the map", () -> MainCanvas.overlay instanceof TileMap && Phone.player() != null);
        assertEquals(4, Phone.player().tileX);
        assertTrue(Phone.server.received().contains("escape"));
    }

    @Test
    public void autoCombatPlaysRoundsWithoutTheMenuUntilItIsTurnedOff() throws Exception {
        practice();
        // Keys 1, 3 and 7 each send their own cache command. Key 9 turns auto combat on, so rounds
        // run with the cursor at -1. A second 9 turns it off, and f9 is counted once for each
        // press.
        Phone.press('1', '3', '7');
        Phone.waitFor("the shortcuts", () -> Phone.server.received().contains("cache f7"));
        assertTrue(Phone.server.received().containsAll(java.util.Arrays.asList("cache f1", "cache f3")));
        Phone.press('9');
        Phone.waitFor("auto combat", () -> MainCanvas.autoCombat && Phone.count("eft") == 1);
        assertEquals(-1, cursor());
        Phone.press('9');
        Phone.waitFor("auto combat to end", () -> !MainCanvas.autoCombat);
        menu();
        assertEquals(2, Phone.count("f9"));
    }

    @Test
    public void theAssistantPicksItsOwnActionAndSkills() throws Exception {
        CombatScreen combat = pirate();
        // The player's attack comes first. The assistant's own menu then takes over, and its skill
        // list holds 撕咬.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the assistant's menu", () -> (Boolean) Phone.field(combat, "assistantMode") && cursor() == 0);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("撕咬");
        Phone.press(Phone.FIRE);
        Phone.waitFor("a target", () -> unit(11).targeted);
        Phone.press(Phone.FIRE);
        // The assistant's skill on 11 goes out as petb 11, and after the round assistantMode is
        // cleared.
        Phone.waitFor("the round", () -> Phone.server.received().contains("petb 11"));
        menu();
        assertFalse((Boolean) Phone.field(combat, "assistantMode"));
        // This time both the player and the assistant choose escape. The combat ends and pete is
        // sent.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor("the assistant's menu", () -> (Boolean) Phone.field(combat, "assistantMode") && cursor() == 0);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor("the map", () -> MainCanvas.overlay instanceof TileMap && Phone.player() != null);
        assertTrue(Phone.server.received().contains("pete"));
    }
}
