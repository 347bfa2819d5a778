/**
 * 链接内容。
 */

public final class LinkInfo {
    /**
     * Fields of one combat action, filled and read by CombatScreen.
     */
    char type;
    int unitId;
    int frame;
    int targetId;
    String animation;
    String text;
    String attackText;
    String defendText;

}
