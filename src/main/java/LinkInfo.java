/**
 * 链接内容。
 */

public final class LinkInfo {
    /**
     * Fields of one link, filled and read by other classes.
     */
    char kind;
    int index;
    int start;
    int end;
    String title;
    String url;
    String label;
    String note;

}
