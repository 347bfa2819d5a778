/*
 * Takes the client through connection and login against GameServer. The tests cover playing
 * without an account, logging in with an account that is stored and offered again after a restart,
 * an empty password, and having no server at all. loginForm() reaches the account Form from the
 * welcome window. submit() fills that form and fires the view's OK command directly instead of
 * typing into the form.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.*;

/** Connection and login, against the game server stand-in. */
public class LoginTest {
    @Test
    public void playWithoutAccountLogsInAsNewAndOffersTheGenderChoice() throws Exception {
        Phone.startServer();
        Phone.start();
        Phone.playWithoutAccount();
        // Mode 60 is the gender choice. The first message the server receives starts with new,
        // then the version line and a \035 separator.
        Phone.waitFor("the gender choice", () -> Phone.mode() == 60);
        assertTrue(MainCanvas.gameView.connected);
        assertTrue(Phone.server.received().get(0).startsWith("new\n1.0.2.1\035"));
    }

    private static Form loginForm() throws Exception {
        // From the cover, left soft, down and fire open 设置信息. A further left soft opens the
        // account Form.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("设置信息");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the account window", () -> MainCanvas.currentScreen instanceof Form);
        return (Form) MainCanvas.currentScreen;
    }

    private static void submit(Form form, String user, String password) {
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        // Field 0 holds the user and field 1 the password. Calling commandAction here stands for
        // pressing OK on the form.
        MainCanvas.gameView.commandAction(MainCanvas.gameView.okCommand, form);
    }

    @Test
    public void loginStoresTheAccountAndShowsItsRoles() throws Exception {
        Phone.startServer();
        Phone.start();
        Phone.waitForWindow("欢迎进入");
        submit(loginForm(), "bob", "secret");
        Phone.waitForWindow("选择服务器");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the gender choice", () -> Phone.mode() == 60);
        // The login message joins the user and password with \037. It then holds \036, ds, the
        // version, the device model, the #maps 61 line and #chs.
        assertTrue(Phone.server.received().contains("bob\037secret\036ds\n1.0.2.1\035" + MainCanvas.gameView.device.model + "\n#maps 61\n#chs"));

        // The restart keeps the record stores. As a result, the cover now starts with 进入游戏, and
        // the account window comes back already filled with bob and secret.
        Phone.restart();
        Phone.waitFor("the cover", () -> Phone.mode() == 0);
        assertEquals("进入游戏", ((String[]) Phone.field(MainCanvas.overlay, "menuItems"))[0]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("bob");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the account window", () -> MainCanvas.currentScreen instanceof Form);
        Form form = (Form) MainCanvas.currentScreen;
        assertEquals("bob", ((TextField) form.get(0)).getString());
        assertEquals("secret", ((TextField) form.get(1)).getString());
    }

    @Test
    public void anEmptyPasswordReturnsToTheCoverWithTheRecordsUntouched() throws Exception {
        Phone.start();
        Phone.waitForWindow("欢迎进入");
        submit(loginForm(), "bob", "");
        // An empty password returns to the cover with no window open, and usr is never written to
        // the records.
        Phone.waitFor("the cover", () -> MainCanvas.currentScreen == MainCanvas.instance && Phone.mode() == 0);
        assertEquals("", Phone.window());
        assertNull(MainCanvas.getRecordValue("usr"));
    }

    @Test
    public void noConnectionShowsItsWindowAndTheCoverWorksAfter() throws Exception {
        // With no server listening, connecting fails and the 无法建立网络连接 window appears. After it is
        // closed, loadProgress is -1 and the cover's fifth entry still opens its help window.
        if (Phone.server != null)
            Phone.server.close();
        Phone.server = null;
        Phone.start();
        Phone.playWithoutAccount();
        Phone.waitForWindow("无法建立网络连接");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("", Phone.window());
        assertEquals(-1, MainCanvas.loadProgress);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForWindow("帮助信息");
    }
}
