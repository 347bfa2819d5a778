/**
 * 战斗中飘动的数字或文字：value 用数字图绘制，否则绘制 text。
 */
public final class Effect {
    /** 数字图的行 */
    int kind;
    /** 数字，为 null 时绘制 text */
    String value;
    String text;
    /** 剩余的计时，为 0 时移除 */
    int timer;
    int x;
    int y;
    int targetX;
    int targetY;
    /** 大于 0 时向 (targetX, targetY) 移动 */
    int moving;
    int width;
    /** 每隔多少帧计时一次，不能为 0 */
    int period = 1;

    /**
     * Call after text changes. The width is the text width plus 2.
     */
    public final void measure() {
        width = MainCanvas.font.stringWidth(text) + 2;
    }
}
