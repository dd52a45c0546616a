package schema;

/** Link previews shared by posts (post_links.url), rebuilt in schema version 73. */
public final class TableAddedIn73 {
    /**
     * url is the primary key, so a URL has at most one preview row.
     */
    public static final String CREATE_SQL = "CREATE TABLE links (url TEXT PRIMARY KEY, content_type TEXT, title TEXT, description TEXT, "
        + "image_url TEXT, twitter_html TEXT, embed TEXT)";
    public static final String DROP_SQL = "DROP TABLE IF EXISTS links";
}
