/*
 * Parses a packed animation file into type names, per-type data offsets, image file names and
 * per-type frame blocks. draw finds a type by name and turns elapsed time into a step count. It
 * moves the position from the start point toward the end point by that step, then draws each part
 * of that step as one cell cut from the sprite's image.
 */
import javax.microedition.lcdui.Graphics;

/** 按类型组织的帧动画数据 */

public final class SpriteSheet {
    /**
     * 数据格式：
     * <table BORDER COLS=2 WIDTH="100%">
     * <tr><td>[2]:<td><p>类型数。
     * <tr><td>[3]:<td><p>图片文件数。
     * <tr><td>[4 ~ 4+4*类型数):<td><p>各类型名，每个4字节。
     * <tr><td>[...]:<td><p>各类型数据的偏移，每个2字节，低位在前；类型数为奇数时补2字节。
     * <tr><td>[...]:<td><p>图片文件名，以0结尾。
     * <tr><td>[...]:<td><p>各类型的帧数据。
     * </table>
     */
    private String[] names;
    private short[] offsets;
    private String[] fileNames;
    private byte[][] frames;
    Sprite sprite;

    public SpriteSheet(byte[] data, String fileName) {
        byte typeCount = data[2], fileCount = data[3];
        names = new String[typeCount];
        for (int i = 0; i < typeCount; i++) {
            names[i] = new String(data, 4 + i * 4, 4).trim();
        }
        offsets = new short[typeCount];
        int p = 4 + (typeCount << 2);
        for (int i = 0; i < typeCount; i++) {
            // Offsets are little-endian and count from the start of data.
            offsets[i] = (short)((data[p] & 0xff) + ((data[p + 1] & 0xff) << 8));
            p += 2;
        }

		/* 图片名数据 */
        p = 4 + typeCount * 6;
        // Names take 4 bytes and offsets take 2 per type, so with 3 types the file names start at
        // 4 + 18 + 2 bytes of padding = 24.
        if (typeCount % 2 == 1)
            p += 2;
        fileNames = new String[fileCount];
        int s = p;
        // Each name runs up to its zero byte; s then steps past that byte, so the next name starts
        // there.
        for (int i = 0; i < fileCount; i++) {
            while (data[s] != 0)
                s++;
            byte[] res = new byte[s - p];
            System.arraycopy(data, p, res, 0, s - p);
            fileNames[i] = new String(res) + ".ch";
            p = ++s;
        }

		/* 图片块 */
        frames = new byte[typeCount][];
        // Each type's block ends where the next type's block begins, so the offsets must increase;
        // the last block runs to the end of data.
        for (int i = 0; i < typeCount - 1; i++) {
            int len = offsets[i + 1] - offsets[i];
            frames[i] = new byte[len];
            System.arraycopy(data, offsets[i], frames[i], 0, len);
        }
        int len = data.length - offsets[typeCount - 1];
        frames[typeCount - 1] = new byte[len];
        System.arraycopy(data, offsets[typeCount - 1], frames[typeCount - 1], 0, len);
    }

    /**
     * 绘制指定类型的当前帧。
     *
     * @param g      画笔
     * @param type   类型名
     * @param ltr    为1且该类型允许翻转时，左右镜像绘制
     * @param x, y   起点
     * @param x2, y2 终点
     * @param start  开始时刻
     * @param now    当前时刻
     * @return -1 尚未开始，1 已经结束，0 已绘制
     */
    public final byte draw(Graphics g, String type, byte ltr, int x, int y, int x2, int y2, int start, int now) {
        // Elapsed time is counted in whole steps; frame[0] is the final step and frame[1] allows
        // mirroring.
        int degree = now - start;
        if (degree < 0)
            return -1;
        int id = 17; //未找到类型时使用的默认类型
        for (int j = 0; j < names.length; j++)
            if (type.equals(names[j])) {
                id = j;
                break;
            }
        byte[] frame = frames[id];
        // Past the final step the animation has ended.
        if (degree > frame[0])
            return 1;

        int dx = 0;
        int dy = 0;
        if (degree != frame[0]) {
            // The distance is shared out over the steps, e.g. 100 over 4 steps gives 25 past the
            // start at step 1.
            dx = (x2 - x) * degree / frame[0] + x;
            dy = (y2 - y) * degree / frame[0] + y;
        } else {
            dx = x2;
            dy = y2;
        }

        //跳过之前各帧，每帧以 -1 结束
        int p = 2;
        // Each step is a run of 4-byte parts closed by a -1 byte, so skipping degree steps leaves
        // p at the current step.
        while (degree > 0) {
            while (frame[p] != -1)
                p += 4;
            p++;
            degree--;
        }
        // If the data holds fewer steps than frame[0], nothing is drawn but 0 is still returned.
        if (p < frame.length) {
            while (frame[p] != -1) {
                int imageId;
                // Mirroring negates the part's x offset and uses the next image id.
                if (ltr == 1 && frame[1] != 0) {
                    x = dx - frame[p + 2];
                    imageId = frame[p + 1] + 1;
                } else {
                    x = dx + frame[p + 2];
                    imageId = frame[p + 1];
                }
                y = dy + frame[p + 3];
                if (sprite != null) {
                    // The clip is one cell wide and high, centred on x with its bottom at y; the
                    // sheet is shifted left by columns[imageId] cells so that cell falls inside
                    // the clip.
                    int left = x - sprite.frameWidth / 2;
                    g.setClip(left, y - sprite.frameHeight, sprite.frameWidth, sprite.frameHeight);
                    // Image ids beyond the columns table are not drawn.
                    if (imageId < sprite.columns.length) {
                        g.drawImage(sprite.image, left - sprite.frameWidth * sprite.columns[imageId], y, Graphics.BOTTOM
                            | Graphics.LEFT);
                    }
                }
                p += 4;
            }
        }
        return 0;
    }
}
