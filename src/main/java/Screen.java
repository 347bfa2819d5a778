/*
 * Interface by which a screen draws itself, handles key codes and updates from a vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕对象，用于在页面逻辑中承接页面功能接口和交互数据。
 */
interface Screen {
    /**
     * 绘制
     */
    void paint(Graphics g);

    /**
     * 按键处理
     */
    int handleKey(int keyCode);

    byte update(Vector command);
}
