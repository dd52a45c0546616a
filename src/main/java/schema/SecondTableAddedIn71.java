package schema;

/** My own user status in each space, added in schema version 71. */
public final class SecondTableAddedIn71 {
    /**
     * space_key is the primary key, so there is one status per space; deleting the space deletes
     * its row.
     */
    public static final String CREATE_SQL = "CREATE TABLE space_user_status (_id INTEGER, "
        + "space_key TEXT PRIMARY KEY REFERENCES spaces(key) ON DELETE CASCADE, emoji TEXT NOT NULL, message TEXT, clear_at INTEGER, "
        + "is_notification_disabled INTEGER NOT NULL DEFAULT 0, created_at INTEGER, updated_at INTEGER)";
    public static final String DROP_SQL = "DROP TABLE IF EXISTS space_user_status";
}
