/**
 * 链接内容。
 */

public final class LinkInfo {
    /**
     * Fields of one link, filled and read by other classes.
     */
    char type;
    int unitId;
    int frame;
    int linkIndex;
    String title;
    String url;
    String label;
    String note;

}
