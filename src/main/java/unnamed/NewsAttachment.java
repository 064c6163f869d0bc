package unnamed;

/**
 * One enclosure of a news feed item (&lt;enclosure url="…" type="…" length="…"/&gt;), stored as an
 * EVENT_NEWS_ENCLOSURES row of its item. The type is the MIME type the feed gives; the size is in
 * bytes, 0 when the feed gives none.
 */
public class NewsAttachment {

    private final String url;
    private final String type;
    private final long size;

    public NewsAttachment(String url, String type, long size) {
        this.url = url;
        this.type = type;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }
}
