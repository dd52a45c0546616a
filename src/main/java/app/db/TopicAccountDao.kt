/*
 * Reads and writes a topic's member accounts in the local database. The two query methods return
 * cursors with the same twelve columns: six from accounts, then six from account_user_status.
 * readAccount decodes the current row of such a cursor into a MemberProfile through the index
 * fields. The status join is limited to the spaceKey given at construction, so statuses from other
 * spaces never appear. saveTopicAccounts rebuilds a topic's membership from server JSON on the
 * database the caller passes in, so its writes belong to whatever transaction that caller holds.
 */
package app.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.api.VelvitorApi
import app.api.VelvitorDatabaseHelper
import app.chat.model.MemberProfile
import app.chat.model.UserStatus
import app.json.model.UserJson
import account.AccountDao
import app.util.CursorUtils
import org.json.JSONException
import org.json.JSONObject

class TopicAccountDao(val dbHelper: VelvitorDatabaseHelper, val spaceKey: String?) {

    @JvmField val timeoutMillis = 60000

    /**
     * These positions must match the select order in every query here; column 0 is a._id, and the
     * S_ indexes point into the left-joined status columns.
     */
    val NAME_INDEX = 1
    val FULL_NAME_INDEX = 2
    val IMAGE_URL_INDEX = 3
    val ONLINE = 4
    val EMAIL = 5
    val S_ID = 6
    val S_EMOJI = 7
    val S_MESSAGE = 8
    val S_CLEAR_AT = 9
    val S_SPACE_KEY = 10
    val S_IS_NOTIFICATION_DISABLED = 11

    /**
     * Reads the row the cursor currently points at; a UserStatus is built only when the left join
     * found a status row, and a null message or clear time stays null.
     */
    fun readAccount(cursor: Cursor): MemberProfile {
        val id = cursor.getInt(0)
        val name = cursor.getString(NAME_INDEX)
        val fullName = cursor.getString(FULL_NAME_INDEX)
        val imageUrl = cursor.getString(IMAGE_URL_INDEX)
        val online = cursor.getInt(ONLINE) == 1
        val email = cursor.getString(EMAIL)

        val status = if (!cursor.isNull(S_ID)) {
            val statusAccountId = cursor.getInt(S_ID)
            val spaceKey = cursor.getString(S_SPACE_KEY)
            val emoji = cursor.getString(S_EMOJI)
            val message = if (!cursor.isNull(S_MESSAGE)) cursor.getString(S_MESSAGE) else null
            val clearAt = if (!cursor.isNull(S_CLEAR_AT)) cursor.getLong(S_CLEAR_AT) else null
            val accountId = cursor.getInt(0)
            val isNotificationDisabled = cursor.getInt(S_IS_NOTIFICATION_DISABLED) == 1
            UserStatus(statusAccountId, accountId, spaceKey, emoji, message, clearAt, isNotificationDisabled, 0, 0)
        } else null

        return MemberProfile(id, name, fullName, imageUrl, online, email, status)
    }

    fun searchAccounts(topicId: Long, constraint: CharSequence?): Cursor {
        // A null or empty constraint returns all non-bot members, online ones first, then by name
        // ignoring case.
        return if (constraint != null && constraint.isNotEmpty()) {
            // value matches the text anywhere in the name or full name, while prefix feeds the
            // ORDER BY so that names starting with it sort first; for "an", "anna" comes before
            // "joanne".
            val value = "%$constraint%"
            val prefix = "$constraint%"
            readableDB
                .rawQuery(
                    "select a._id, a.name, a.full_name, a.image_url, " +
                            "a.online, a.email, " +
                            "s._id, s.emoji, " +
                            "s.message, s.clear_at, " +
                            "s.space_key, s.is_notification_disabled\n" +
                            "from topic_accounts t \n" +
                            "inner join accounts a on t.account_id = a._id and t.topic_id = ? and a.is_bot = 0 \n" +
                            "and ( a.name like ? or a.full_name like ? ) \n" +
                            "left join account_user_status s on s.account_id = t.account_id and s.space_key = ? \n" +
                            "order by a.name like ? desc, a.name COLLATE NOCASE ",
                    arrayOf(topicId.toString(), value, value, spaceKey, prefix))
        } else {
            readableDB
                .rawQuery(
                    "select a._id, a.name, a.full_name, a.image_url, " +
                            "a.online, a.email, " +
                            "s._id, s.emoji, " +
                            "s.message, s.clear_at, " +
                            "s.space_key, s.is_notification_disabled\n" +
                            "from topic_accounts t \n" +
                            "inner join accounts a on t.account_id = a._id and t.topic_id = ? and a.is_bot = 0 \n" +
                            "left join account_user_status s on s.account_id = t.account_id and s.space_key = ? \n" +
                            "order by a.online desc, a.name COLLATE NOCASE",
                    arrayOf(topicId.toString(), spaceKey))
        }
    }

    /**
     * The mention candidates of a 1-to-1 dialog: the partner and me, with the columns of
     * searchAccounts. With hasQuery the name or full name must contain query; names starting
     * with it come first.
     */
    fun getPersonalMentionAccounts(myId: Int, partnerId: Int, hasQuery: Boolean, query: String?): Cursor {
        val sql = StringBuilder(
            "select a._id, a.name, a.full_name, a.image_url, a.online, a.email, " +
                    "s._id, s.emoji, s.message, s.clear_at, s.space_key, s.is_notification_disabled\n" +
                    "from accounts a \n" +
                    "left join account_user_status s on s.account_id = a._id and s.space_key = ? \n" +
                    "where a._id in (?, ?) "
        )
        // Arguments follow placeholder order: spaceKey for the join, then the two ids; the IN
        // order does not affect row order, which ORDER BY sets, and equal ids yield one row.
        val args = arrayListOf(spaceKey, partnerId.toString(), myId.toString())
        if (hasQuery) {
            sql.append("and ( a.name like ? or a.full_name like ? ) \norder by a.name like ? desc, a.name COLLATE NOCASE")
            // These three bind to the two LIKE tests and the prefix sort; a null query becomes the
            // literal text "null" in the patterns.
            args.addAll(listOf("%$query%", "%$query%", "$query%"))
        } else {
            sql.append("order by a.name COLLATE NOCASE")
        }
        return readableDB.rawQuery(sql.toString(), args.toTypedArray())
    }

    /**
     * Fetched from the helper on each access rather than kept.
     */
    val readableDB: SQLiteDatabase
        get() = dbHelper.readableDatabase

    fun writableDatabase(): SQLiteDatabase {
        return dbHelper.writableDatabase
    }

    @Throws(JSONException::class)
    fun saveTopicAccounts(db: SQLiteDatabase, topicId: Long, json: JSONObject) {
        // getJSONArray throws JSONException when "accounts" is absent; the accounts are saved
        // first, then each one's status for this space is updated.
        val accountArray = json.getJSONArray("accounts")
        AccountDao.saveAccounts(db, VelvitorApi.toAccountList(accountArray))
        val accountJsonList = ArrayList<UserJson>()
        val length = accountArray.length()
        for (i in 0 until length) {
            val accountJson = accountArray.getJSONObject(i)
            val userJson = UserJson(accountJson)
            accountJsonList.add(userJson)
            val accountId = userJson.account.id.toInt()
            // このスペースでのユーザーステータスを保存
            CursorUtils.updateUserStatus(db, accountId, spaceKey, userJson.userStatus)
        }

        // Deleting before inserting replaces the membership, so any account missing from this JSON
        // leaves the topic.
        db.execSQL("delete from topic_accounts where topic_id = ?", arrayOf(topicId))

        // Both statements are compiled once and rebound for every account; they are closed only
        // after the loop.
        val insertStmt = db.compileStatement("insert into topic_accounts(topic_id, account_id) " + "values(?, ?)")
        val updateStmt = db.compileStatement("update accounts set online = ? where _id = ?")

        for (userJson in accountJsonList) {
            val accountId = userJson.account.id.toInt()
            insertStmt.bindLong(1, topicId)
            insertStmt.bindLong(2, accountId.toLong())
            insertStmt.executeInsert()

            // The JSON online flag is stored as 1 or 0, matching readAccount's "== 1" test.
            updateStmt.bindLong(1, if (userJson.online) 1 else 0)
            updateStmt.bindLong(2, accountId.toLong())
            updateStmt.executeUpdateDelete()
        }
        insertStmt.close()
        updateStmt.close()
    }
}
