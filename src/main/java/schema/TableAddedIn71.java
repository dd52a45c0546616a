/*
 * Holds the create and drop statements for account_user_status, with one row per account and
 * space; cascading keys delete a row with its account or its space.
 */
package schema;

/** Each account's user status in each space, added in schema version 71. */
public final class TableAddedIn71 {
    public static final String CREATE_SQL = "CREATE TABLE account_user_status (_id INTEGER, "
        + "account_id INTEGER NOT NULL REFERENCES accounts(_id) ON DELETE CASCADE, space_key TEXT NOT NULL REFERENCES spaces(key) ON DELETE CASCADE, "
        + "emoji TEXT NOT NULL, message TEXT, clear_at INTEGER, is_notification_disabled INTEGER NOT NULL DEFAULT 0, "
        + "created_at INTEGER, updated_at INTEGER, PRIMARY KEY(account_id, space_key))";
    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    public static final String DROP_SQL = "DROP TABLE IF EXISTS account_user_status";
}
