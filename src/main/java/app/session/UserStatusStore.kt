package app.session

import android.database.Cursor
import app.api.VelvitorDatabaseHelper
import app.chat.model.MyUserStatus
import app.chat.model.UserStatus
import app.db.CurrentSpace
import velvitor.android.VelvitorApp

/**
 * Reads the user statuses of one space: my own (space_user_status) and each account's
 * (account_user_status). CursorUtils writes them. With no space (none picked yet) there are none.
 */
class UserStatusStore(private val dbHelper: VelvitorDatabaseHelper, private val spaceKey: String?) {

    /**
     * My own status in this space, or null when none is stored.
     */
    fun current(): MyUserStatus? {
        // With no space there is no status, and the database is not queried.
        spaceKey ?: return null
        // Only the first matching row is read. use closes the cursor on every path, including the
        // early return.
        dbHelper.readableDatabase.rawQuery(
            "select _id, space_key, emoji, message, clear_at, is_notification_disabled, created_at, updated_at " +
                    "from space_user_status where space_key = ?",
            arrayOf(spaceKey)
        ).use { cursor ->
            return if (cursor.moveToFirst()) fromCursor(cursor) else null
        }
    }

    /**
     * The status of the account in this space, or null when none is stored.
     */
    fun getUserStatus(accountId: Int): UserStatus? {
        spaceKey ?: return null
        dbHelper.readableDatabase.rawQuery(
            "select _id, emoji, message, clear_at, is_notification_disabled, created_at, updated_at " +
                    "from account_user_status where account_id = ? and space_key = ?",
            arrayOf(accountId.toString(), spaceKey)
        ).use { c ->
            if (!c.moveToFirst()) {
                return null
            }
            // Unlike readAccount, any nonzero flag reads as notifications disabled. created_at and
            // updated_at come from columns 5 and 6.
            return UserStatus(
                c.getInt(0), accountId, spaceKey, c.getString(1),
                if (c.isNull(2)) null else c.getString(2),
                if (c.isNull(3)) null else c.getLong(3),
                c.getInt(4) != 0, c.getLong(5), c.getLong(6)
            )
        }
    }

    companion object {
        /**
         * The status store of the current space, or null when no space is chosen yet.
         */
        fun current(): UserStatusStore? =
            CurrentSpace.getCurrentSpaceKey()?.let { UserStatusStore(VelvitorApp.instance.dbHelper, it) }

        /**
         * Reads a space_user_status row selected as _id, space_key, emoji, message, clear_at,
         * is_notification_disabled, created_at, updated_at.
         */
        @JvmStatic
        fun fromCursor(cursor: Cursor): MyUserStatus = MyUserStatus(
            cursor.getInt(0), cursor.getString(1), cursor.getString(2),
            if (cursor.isNull(3)) null else cursor.getString(3),
            if (cursor.isNull(4)) null else cursor.getLong(4),
            cursor.getInt(5) != 0, cursor.getLong(6), cursor.getLong(7)
        )
    }
}
