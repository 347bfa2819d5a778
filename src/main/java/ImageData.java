/*
 * Splits one packed image block into a frame count, a transparency flag, fixed 20-byte frame
 * records and an image decoded from the remaining bytes.
 */
import javax.microedition.lcdui.Image;

/**
 * 图片的封装，包括帧数、透明标志、各帧数据和图片信息。
 */

public final class ImageData {
    /** 图片信息 */
    Image image;
    /** 帧数 */
    byte frameCount;
    /** 各帧数据，每帧20字节 */
    byte[] data;
    /** 是否使用透明色 */
    boolean transparent;

    /**
     * 从数据块中读取图片。
     * <p>
     * 数据格式：
     * <table BORDER COLS=2 WIDTH="100%">
     * <tr><td>[0]:<td><p>低4位为帧数减1，第4位为透明标志。
     * <tr><td>[2 ~ 2+20*帧数):<td><p>各帧数据。
     * <tr><td>[...]:<td><p>图片信息。
     * </table>
     */
    public ImageData(byte[] cache, int offset, int length) {
        System.out.println("data.length " + cache.length + " offset " + offset + " length " + length);
        // E.g. header 0x13 gives 4 frames and transparency; byte offset+1 is skipped, frame data
        // is 80 bytes from offset+2 and the image starts at offset+82.
        frameCount = (byte)((cache[offset] & 0x0f) + 1);
        transparent = ((cache[offset] & 0x10) >= 0x10);

        data = new byte[20 * frameCount];
        System.arraycopy(cache, offset + 2, data, 0, 20 * frameCount);
        image = Image.createImage(cache, offset + 2 + 20 * frameCount, length - (2 + 20 * frameCount));
    }
}
