import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 角色图：一条横排的帧格，各格 frameWidth x frameHeight。
 * <p>
 * c/&lt;code&gt;.chj 数据格式：
 * <table BORDER COLS=2 WIDTH="100%">
 * <tr><td>[0]:<td><p>帧格宽度。
 * <tr><td>[1]:<td><p>帧格高度。
 * <tr><td>[2]:<td><p>帧数 n。
 * <tr><td>[3 ~ 3+n):<td><p>各帧所用的格子序号（columns）。
 * <tr><td>[3+n ~ ]:<td><p>PNG 图片。
 * </table>
 * Walkers use eight frames, two for each facing: 0/1 down, 2/3 up, 4/5 left, 6/7 right; an odd
 * frame alternates with the one before it, so frame 1 animates and frame 0 stands still.
 */
public final class Sprite {
    String name;
    Image image;
    int width;
    int frameWidth;
    int frameHeight;
    byte[] columns;

    public Sprite(byte[] data, String name) {
        this.name = name;
        // The header bytes are read unsigned, so each is 0 to 255.
        frameWidth = width = data[0] & 0xff;
        frameHeight = data[1] & 0xff;
        columns = new byte[data[2] & 0xff];
        System.arraycopy(data, 3, columns, 0, columns.length);
        // The PNG starts after the three header bytes and the column table.
        image = Image.createImage(data, 3 + columns.length, data.length - 3 - columns.length);
    }

    /** Draws one frame with (x, y) at the bottom centre of the cell. */
    public final void draw(Graphics g, int x, int y, int frame, int time) {
        // An odd frame shows the frame before it for 3 time units, then itself for 3, repeating
        // every 6.
        if ((frame & 1) == 1 && (time / 3 & 1) == 0)
            frame--;
        int left = x - frameWidth / 2;
        g.setClip(left, y - frameHeight, frameWidth, frameHeight);
        // The frame index wraps over the column table. The strip is shifted left by column *
        // frameWidth. Anchor 20 is TOP | LEFT.
        g.drawImage(image, left - frameWidth * columns[frame % columns.length], y - frameHeight, 20);
    }

    /** Draws a walker on the map, (x, y) being the top left of its tile, stepping while it moves. */
    public final void draw(Graphics g, FrameLibrary walker, int x, int y, int time) {
        boolean moving = walker.curX != walker.destX || walker.curY != walker.destY;
        // facing & 6 clears the odd bit. It is set again only while the walker moves.
        draw(g, x + 8, y + 4, (walker.facing & 6) | (moving ? 1 : 0), time);
    }

    /** Draws a fighter facing the other side, stepping while it is away from home. */
    public final void drawUnit(Graphics g, FrameLibrary unit, int x, int y, int time) {
        unit.width = frameWidth;
        unit.height = frameHeight;
        // A unit on the left, facing 0, uses the right-facing frames 6/7, and one on the right
        // uses 4/5.
        draw(g, x, y, (unit.facing == 0 ? 6 : 4) | (unit.posX != unit.homeX ? 1 : 0), time);
    }
}
