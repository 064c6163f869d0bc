package unnamed;

/**
 * The one result the PDF viewer highlights, with the page it belongs to. The viewer clears it when
 * it moves to another page. Set and read on the main thread.
 */
public class PageResult {

    public final int page;

    private static PageResult current;

    public PageResult(int page) {
        this.page = page;
    }

    public static PageResult get() {
        return current;
    }

    public static void set(PageResult result) {
        current = result;
    }
}
