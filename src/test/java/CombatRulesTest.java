/*
 * Checks that SpriteSheet.draw moves an effect along a straight line in equal steps. A one-pixel
 * white sprite is drawn for each step of a four-step type onto a black screen. One row of that
 * screen is then scanned to find the single pixel that was lit.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules combat effects are drawn by, on SpriteSheet alone. */
public class CombatRulesTest {
    @Test
    public void anEffectMovesEvenlyFromItsStartToItsEnd() throws Exception {
        Phone.start();
        // one type "fly" of 4 steps, each a single part of image 0 at the moving point
        byte[] data = {0, 0, 1, 0, 'f', 'l', 'y', ' ', 12, 0, 0, 0,
                4, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1};
        // The sheet has no image of its own here, so a one-pixel white PNG is built in memory,
        // placed after four leading bytes, and handed to it as its Sprite.
        SpriteSheet effect = new SpriteSheet(data, "fly");
        BufferedImage dot = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        dot.setRGB(0, 0, 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(dot, "png", png);
        ByteArrayOutputStream sprite = new ByteArrayOutputStream();
        sprite.write(new byte[] {1, 1, 1, 0});
        sprite.write(png.toByteArray());
        effect.sprite = new Sprite(sprite.toByteArray(), "dot");
        for (int step = 0; step <= 4; step++) {
            Image screen = Image.createImage(120, 10);
            Graphics g = screen.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 120, 10);
            // The effect goes from (0, 5) to (100, 5), and the last argument is 10 + step, so its
            // four steps land 25 pixels apart. For example, step 2 must light only x 50. The call
            // must return 0 on every step.
            assertEquals(0, effect.draw(g, "fly", (byte) 0, 0, 5, 100, 5, 10, 10 + step));
            int[] row = new int[120];
            // This reads the row at y 4, which is where the dot shows up.
            screen.getRGB(row, 0, 120, 0, 4, 120, 1);
            // Every other pixel of the row must stay black, so a drift or a second copy of the dot
            // fails the test as well.
            for (int x = 0; x < 120; x++)
                assertEquals("step " + step + " x " + x, x == step * 25, (row[x] & 0xffffff) != 0);
        }
    }
}
