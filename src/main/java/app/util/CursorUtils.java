package app.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.model.UserStatusJson;

/**
 * Static helpers for single-value queries, id sets, placeholders and the user status tables.
 * Every query takes its values as bound arguments.
 */
public final class CursorUtils {
    /**
     * Only static helpers; there are no instances.
     */
    private CursorUtils() {
    }

    /**
     * Appends "?,?,…" with count placeholders (nothing for 0).
     */
    public static void appendPlaceholders(StringBuilder sb, int count) {
        // For an IN list of three ids, a count of 3 appends "?,?,?". The count must equal the
        // number of bound arguments.
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
    }

    /**
     * A non-zero integer is true. A column the cursor does not have reads as false, so one binder
     * serves queries with fewer columns.
     */
    public static boolean getBoolean(Cursor cursor, int index) {
        return index < cursor.getColumnCount() && cursor.getInt(index) != 0;
    }

    /**
     * The first column of the first row; "" when there is no row or the value is NULL.
     */
    public static String queryString(SQLiteDatabase db, String sql, String[] args) {
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return "";
        }
    }

    /**
     * The first column of the first row as a long; 0 when there is no row or the value is NULL.
     */
    public static long longForQuery(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /**
     * The first column of the first row as an int; 0 when there is no row or the value is NULL.
     */
    public static int queryInt(SQLiteDatabase db, String sql, String[] args) {
        // This is a narrowing cast, so a value outside the int range keeps only its low 32 bits.
        return (int) longForQuery(db, sql, args);
    }

    /**
     * The first column of every row as a set of longs.
     */
    public static HashSet<Long> queryLongSet(SQLiteDatabase db, String sql, String[] args) {
        HashSet<Long> set = new HashSet<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // Duplicate values collapse into one, and the row order is not kept.
            while (cursor.moveToNext()) {
                set.add(cursor.getLong(0));
            }
        }
        return set;
    }

    /**
     * The first column of every row as a set of strings. The cursor is always stepped, so a
     * statement without rows (a delete) is run as well.
     */
    public static HashSet<String> queryStringSet(SQLiteDatabase db, String sql, String[] args) {
        HashSet<String> set = new HashSet<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                set.add(cursor.getString(0));
            }
        }
        return set;
    }

    /**
     * Stores the status of the account in wrapper.account.id for the space; a missing or null
     * wrapper.userStatus removes the stored one.
     */
    public static void saveUserStatus(SQLiteDatabase db, String spaceKey, JSONObject wrapper) throws JSONException {
        // getJSONObject and getInt throw when account or its id is absent, so the stored status is
        // left untouched in that case.
        int accountId = wrapper.getJSONObject("account").getInt("id");
        UserStatusJson status = wrapper.isNull("userStatus") ? null : new UserStatusJson(wrapper.getJSONObject("userStatus"));
        updateUserStatus(db, accountId, spaceKey, status);
    }

    /**
     * Replaces one account's status in a space (account_user_status); null only removes it.
     */
    public static void updateUserStatus(SQLiteDatabase db, int accountId, String spaceKey, UserStatusJson status) {
        // Deleting first leaves at most one status per account and space, even when the new status
        // carries a different id.
        db.execSQL("delete from account_user_status where account_id = ? and space_key = ?", new Object[]{accountId, spaceKey});
        if (status != null) {
            // The boolean is stored as 1 or 0, which getBoolean reads back.
            db.execSQL("insert into account_user_status(_id, account_id, space_key, emoji, message, clear_at, is_notification_disabled, created_at, updated_at) values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{status.getId(), accountId, spaceKey, status.getEmoji(), status.getMessage(), status.getClearAt(),
                            status.isNotificationDisabled() ? 1 : 0, status.getCreatedAt(), status.getUpdatedAt()});
        }
    }

    /**
     * Replaces my own status in a space (space_user_status); null only removes it.
     */
    public static void updateUserStatus(SQLiteDatabase db, String spaceKey, UserStatusJson status) {
        // Only space_key selects the row, so this table holds at most one status per space.
        db.execSQL("delete from space_user_status where space_key = ?", new Object[]{spaceKey});
        if (status != null) {
            db.execSQL("insert into space_user_status(_id, space_key, emoji, message, clear_at, is_notification_disabled, created_at, updated_at) values(?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{status.getId(), spaceKey, status.getEmoji(), status.getMessage(), status.getClearAt(),
                            status.isNotificationDisabled() ? 1 : 0, status.getCreatedAt(), status.getUpdatedAt()});
        }
    }
}
