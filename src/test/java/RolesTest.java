import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Roles: create, list, delete, enter the game, against the game server stand-in. */
public class RolesTest {
    @Before
    public void genderChoice() throws Exception {
        Phone.startServer();
        Phone.start();
        Phone.playWithoutAccount();
        Phone.waitFor("the gender choice", () -> Phone.mode() == 60);
    }

    /**
     * Waits until the name TextBox has replaced the canvas, fills it in and fires gameView's OK
     * command on it, as pressing OK would.
     */
    static void name(String name) throws Exception {
        Phone.waitFor("the name window", () -> MainCanvas.currentScreen instanceof TextBox);
        TextBox box = (TextBox) MainCanvas.currentScreen;
        box.setString(name);
        MainCanvas.gameView.commandAction(MainCanvas.gameView.okCommand, box);
    }

    /**
     * One row per role, in the form GameServer.roles sends, e.g. [1]53:阿强; entries past the last
     * role are null.
     */
    static String[] roles() {
        return (String[]) Phone.field(MainCanvas.overlay, "savedLines");
    }

    static Sprite[] sprites() {
        return (Sprite[]) Phone.field(MainCanvas.overlay, "slots");
    }

    @Test
    public void createdRoleIsListedWithItsNameAndSprite() throws Exception {
        // One DOWN moves the gender choice from 0 to 1, which gives code and sprite 53; with no
        // DOWN, as in the three-role test, the code is 54.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.field(MainCanvas.overlay, "selected"));
        Phone.press(Phone.FIRE);
        name("阿强");
        Phone.waitFor("the role list", () -> Phone.mode() == 80);
        assertEquals("[1]53:阿强", roles()[0]);
        assertEquals("53", sprites()[0].name);
        // slotCount is the roles plus a create row, so one role gives 2.
        assertEquals(2, Phone.field(MainCanvas.overlay, "slotCount"));
        assertNull(roles()[1]);
    }

    @Test
    public void anEmptyNameReturnsToTheGenderChoice() throws Exception {
        Phone.press(Phone.FIRE);
        name("");
        // The name window must be gone as well as the mode back at 60, and no <create> may have
        // reached the server.
        Phone.waitFor("the gender choice", () -> MainCanvas.currentScreen == MainCanvas.instance && Phone.mode() == 60);
        assertFalse(Phone.server.received().stream().anyMatch(c -> c.startsWith("<create>")));
    }

    @Test
    public void threeRolesLeaveNoCreateRowAndADeletedRoleLeavesTheList() throws Exception {
        String[] names = {"一号", "二号", "三号"};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                // UP then FIRE leads from the list back to the gender choice for the next role.
                Phone.press(Phone.UP, Phone.FIRE);
                Phone.waitFor("the gender choice", () -> Phone.mode() == 60);
            }
            Phone.press(Phone.FIRE);
            name(names[i]);
            // The lambda needs an effectively final copy; waiting on the new row, not only on mode
            // 80, makes sure the updated list has arrived.
            int index = i;
            Phone.waitFor("the role list", () -> Phone.mode() == 80 && roles()[index] != null);
        }
        // Three roles leave no create row, and GameServer adds no fourth role.
        assertEquals(3, Phone.field(MainCanvas.overlay, "slotCount"));
        assertEquals("54", sprites()[2].name);
        Phone.press(Phone.UP);
        assertEquals(2, Phone.field(MainCanvas.overlay, "selected"));

        // From selected 2, two DOWNs wrap through 0 to 1, so FIRE opens the actions (mode 90) for
        // 二号; DOWN and FIRE then pick the second action, deleting it.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(90, Phone.mode());
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the list again", () -> Phone.mode() == 80);
        assertEquals("[1]54:一号", roles()[0]);
        assertEquals("[2]54:三号", roles()[1]);
        assertNull(roles()[2]);
        // With two roles left the create row returns, so slotCount stays 3.
        assertEquals(3, Phone.field(MainCanvas.overlay, "slotCount"));
    }

    @Test
    public void backGoesFromTheActionsToTheListAndFromTheListToTheCover() throws Exception {
        Phone.press(Phone.FIRE);
        name("阿强");
        Phone.waitFor("the role list", () -> Phone.mode() == 80);
        Phone.press(Phone.FIRE);
        assertEquals(90, Phone.mode());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(80, Phone.mode());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.mode());
        assertEquals("", MainCanvas.sessionId);
    }

    @Test
    public void enteringTheGameReplacesTheListWithTheMap() throws Exception {
        Phone.press(Phone.FIRE);
        name("阿强");
        Phone.waitFor("the role list", () -> Phone.mode() == 80);
        // The first FIRE opens the actions and the second enters the game; GameServer answers sel
        // 1 with scene aa01, which buildMap makes 20 cells wide.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the map", () -> MainCanvas.overlay instanceof TileMap && ((TileMap) MainCanvas.overlay).mapWidth == 20);
        assertTrue(Phone.server.received().contains("sel 1"));
    }
}
