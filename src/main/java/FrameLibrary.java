import java.util.Hashtable;

/**
 * 地图上的一个行走者或战斗中的一个单位，以及按名字存放的角色图库。
 */
public final class FrameLibrary {
    /** 角色图库：名字 -> Sprite，每个只读取一次 */
    private static Hashtable sprites = new Hashtable();

    /** 战斗单位 */
    boolean person;
    String spriteName;
    short id;
    int hp;
    int mp;
    boolean defending;
    /** 地图上 0/1 下、2/3 上、4/5 左、6/7 右；战斗中 0 在左边、1 在右边 */
    byte facing;
    int depth;
    int homeX;
    int homeY;
    int posX;
    int posY;
    boolean highlighted;
    boolean targeted;
    int width;
    int height;
    /** 名字的三种显示 */
    String[] labels;
    int[] labelWidths;
    int[] labelColors;
    int labelExtent;
    int labelOffset;

    /** 地图行走者 */
    boolean visible;
    short npcId;
    int tileX;
    int tileY;
    /** 当前位置和目的地，以半格为单位 */
    int curX;
    int curY;
    int destX;
    int destY;
    /** 最后一次行走的方向（按键动作 1 上、6 下、2 左、5 右） */
    int frame;
    /** 尚未走完的路线，每个字符是一个方向动作 */
    String route;
    /** 对话时直接显示的内容，为 null 时询问服务器 */
    String note;
    String overlayName;
    byte overlayFrame;
    byte overlayX;
    byte overlayY;

    /**
     * A failed load is not stored, so a missing sprite is tried again on every lookup.
     */
    public static Sprite find(String name) {
        Sprite sprite = (Sprite) sprites.get(name);
        if (sprite == null) {
            sprite = MainCanvas.loadFrameSet(name);
            if (sprite != null)
                sprites.put(name, sprite);
        }
        return sprite;
    }

    /** 进入新场景时清空图库 */
    public static void clear() {
        sprites.clear();
    }

    /** "<r>intros 53,54": 预先读取这些角色图 */
    public static void loadIntro(String command) {
        MainCanvas.instance.initTokenizer(command, 10, ",");
        String name;
        while ((name = MainCanvas.instance.nextToken()) != null)
            find(name);
    }

    public final void setLabels(String name, int npcId) {
        labels = new String[] {name, name, name};
        labelWidths = new int[3];
        labelColors = new int[] {0xffffff, 0xffffff, 0xffffff};
        for (int i = 0; i < 3; i++)
            labelWidths[i] = MainCanvas.font.stringWidth(name);
        // Half the width, so the label can be centred on the walker.
        labelExtent = labelWidths[0] / 2;
        labelOffset = 28;
    }

    /**
     * Takes the next move of the route once the walker stands on its destination; returns 2 while
     * it has to move on this frame, otherwise 0.
     */
    public final int step(TileMap map) {
        if (curX == destX && curY == destY && route != null && route.length() > 0) {
            // Each route character is the digit of a direction action.
            int action = route.charAt(0) - '0';
            // aim() ignores a target off the map. The step is still taken from the route.
            aim(curX + stepX(action), curY + stepY(action), map);
            route = route.substring(1);
        }
        return (curX != destX || curY != destY) ? 2 : 0;
    }

    /**
     * Turns towards the action's direction and walks one tile there, unless the tile is off the
     * map or an NPC stands on it (then it talks); a directional event of that tile is sent instead.
     */
    public final void tryAction(int action, TileMap map, boolean walk, boolean keyHeld) {
        int x = curX + stepX(action);
        int y = curY + stepY(action);
        frame = action;
        // Up faces 2, left 4, right 6, anything else down 0. The walker turns even when the move
        // is refused.
        facing = (byte) (action == 1 ? 2 : action == 2 ? 4 : action == 5 ? 6 : 0);
        if (!inside(x, y, map) || map.interact(x, y))
            return;
        int event = map.getTileEvent(x, y, action);
        // An event of 4000 or more goes to the server and locks input instead of moving the
        // walker. A lower value lets the step happen.
        if (event >= 4000) {
            MainCanvas.inputLocked = true;
            MainCanvas.sendCommand("t l " + event);
            MainCanvas.loadProgress = 1;
        } else
            aim(x, y, map);
    }

    /** Half tiles moved by a direction action: 2 left, 5 right, 1 up, 6 down. */
    private static int stepX(int action) {
        return action == 2 ? -2 : action == 5 ? 2 : 0;
    }

    private static int stepY(int action) {
        return action == 1 ? -2 : action == 6 ? 2 : 0;
    }

    private void aim(int x, int y, TileMap map) {
        if (inside(x, y, map)) {
            destX = x;
            destY = y;
        }
    }

    private static boolean inside(int x, int y, TileMap map) {
        // Shift binds looser than minus, so the limit is (mapWidth - 1) * 2 half tiles, e.g. 18
        // for a width of 10.
        return x >= 0 && y >= 0 && x <= map.mapWidth - 1 << 1 && y <= map.mapHeight - 1 << 1;
    }

    /** 对话：有 note 时直接返回它 */
    public final String popDialog() {
        return note;
    }
}
