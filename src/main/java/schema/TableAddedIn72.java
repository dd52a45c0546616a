package schema;

/** The Nulab ids a post's notification content names, added in schema version 72. */
public final class TableAddedIn72 {
    /**
     * no must be unique within a post, since (post_id, no) is the key; rows go when their post is
     * deleted.
     */
    public static final String CREATE_SQL = "CREATE TABLE post_content_notification_nulab_id (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, "
        + "nulab_id TEXT NOT NULL, no INTEGER NOT NULL, PRIMARY KEY(post_id, no))";
    public static final String DROP_SQL = "DROP TABLE IF EXISTS post_content_notification_nulab_id";
}
