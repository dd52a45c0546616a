/*
 * Queries and syncs direct-message partners for a space. searchAccounts builds a select that joins
 * accounts to their DM topic in the space and to their user status. readDirectMessageAccount maps
 * one row of that cursor to a DirectMessage, so the select's column order and the index fields at
 * the bottom must change together. syncDirectMessages takes a server response listing DM topics
 * and saves the topics, accounts and statuses. It stamps each topic with its read state, partner
 * and space, deletes the space's DM topics missing from the response, and stores the number of
 * unread conversations on the space row.
 */
package app.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.api.VelvitorDatabaseHelper
import app.chat.model.DirectMessage
import app.chat.model.UserStatus
import account.AccountDao as DbUtils
import app.store.PostStore
import dao.TopicDao
import app.util.CursorUtils
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class DirectMessageDao(private val dbHelper: VelvitorDatabaseHelper) {
    val writableDatabase: SQLiteDatabase
        get() = dbHelper.writableDatabase

    /**
     * The caller owns the returned cursor and must close it. With a null or empty pattern there is
     * no where clause. Then, with null accountIds, the query returns every account that has a DM
     * topic in the space. With non-null accountIds it returns every account, and the ids are not
     * used.
     */
    fun searchAccounts(
        spaceKey: String,
        pattern: CharSequence?,
        accountIds: List<String>?
    ): Cursor {
        // Column order: 0 account id, 1 topic_id, 2 name, 3 full_name, 4 image_url, 5 unread count
        // (0 without a topic), 6 online, 7 status id, 8 emoji, 9 message, 10 clear_at, 11 status
        // space key, 12 notification-disabled flag.
        val sql = StringBuilder("select a._id, t._id as topic_id, a.name, a.full_name, a.image_url, case when t._id is null then 0 else t.unread_count end, a.online, s._id, s.emoji, s.message, s.clear_at, s.space_key, s.is_notification_disabled from accounts a ")
        val args: MutableList<String> = mutableListOf()
        // An inner join keeps only accounts with a DM topic. A left outer join also keeps accounts
        // without one, which the accountIds clause needs to match them.
        if (accountIds == null) {
            sql.append("inner join ")
        } else {
            sql.append("left outer join ")
        }
        sql.append("topics t on t.dm_account_id = a._id and t.space_key = ? ")
            .append("left join account_user_status s on s.account_id = a._id and s.space_key = ? ")
        // The two space-key arguments fill the two join placeholders in order. Arguments must be
        // added in the same order as their ? marks.
        args.add(spaceKey)
        args.add(spaceKey)
        if (pattern != null && pattern.isNotEmpty()) {
            // The pattern is lowercased and wrapped for a substring match: "Ann" becomes "%ann%".
            val textPattern = '%'.toString() + pattern.toString().lowercase(Locale.getDefault()) + '%'.toString()

            // A name or full-name match counts only for accounts that have a topic. The optional
            // "or a._id in" clause adds the listed accounts whether or not they have one.
            sql.append("where (t._id is not null and (lower(a.name) like ? or lower(a.full_name) like ?)) ")
            args.add(textPattern)
            args.add(textPattern)
            if (accountIds != null) {
                sql.append("or a._id in (")
                // One placeholder is written per id, matched one-to-one by the addAll on the next
                // line.
                CursorUtils.appendPlaceholders(sql, accountIds.size)
                args.addAll(accountIds)
                sql.append(") ")
            }
        }
        // Accounts without a topic sort as 0, so they come after every account with a topic.
        // Example: topics updated at 500 and 300, plus one account with no topic, give the order
        // 500, 300, then the one without a topic. Ties are broken by full name.
        sql.append("order by case when t._id is null then 0 else t.last_updated_at end desc, a.full_name")
        val db = dbHelper.readableDatabase
        return db.rawQuery(sql.toString(), args.toTypedArray())
    }

    /**
     * Reads the row the cursor is already on and does not move it. The status is null when the
     * left join found no status row.
     */
    fun readDirectMessageAccount(cursor: Cursor): DirectMessage {
        val status = if (cursor.isNull(statusIdIndex)) null else UserStatus(
            cursor.getInt(statusIdIndex),
            cursor.getInt(0),
            cursor.getString(statusSpaceKeyIndex),
            cursor.getString(statusEmojiIndex),
            if (cursor.isNull(statusMessageIndex)) null else cursor.getString(
                statusMessageIndex
            ),
            if (cursor.isNull(statusClearAtIndex)) null else cursor.getLong(
                statusClearAtIndex
            ),
            cursor.getInt(statusNotificationIndex) == 1, 0L, 0L
        )
        // The topic id is null for accounts with no DM topic in the space.
        return DirectMessage(
            cursor.getInt(0),
            if (cursor.isNull(topicIdIndex)) null else cursor.getLong(topicIdIndex),
            cursor.getString(NAME_INDEX),
            cursor.getString(
                FULL_NAME_INDEX
            ),
            cursor.getString(ACCOUNT_IMAGE_URL_INDEX),
            cursor.getInt(onlineIndex) == 1, cursor.getLong(unreadCountIndex),
            status
        )
    }

    companion object {
        /**
         * Opens no transaction of its own. Throws JSONException when an entry lacks "topic",
         * "directMessage", the account, or an id. Returns the number of conversations with unread
         * posts.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun syncDirectMessages(
            db: SQLiteDatabase,
            spaceKey: String,
            jsonObject: JSONObject
        ): Int {
            val jsonList = jsonObject.getJSONArray("topics")
            val count = jsonList.length()
            val topics: MutableList<JSONObject> =
                ArrayList()
            val accounts: MutableList<JSONObject> =
                ArrayList()
            val userStatusJsonList: MutableList<JSONObject> =
                ArrayList()
            // The first pass only collects objects. Each directMessage object is kept whole as the
            // status source for its account.
            for (i in 0 until count) {
                val json = jsonList.getJSONObject(i)
                topics.add(json.getJSONObject("topic"))
                val directMessage = json.getJSONObject("directMessage")
                accounts.add(directMessage.getJSONObject("account"))
                userStatusJsonList.add(directMessage)
            }
            // Topics are saved before the update below, so that the update can find their rows by
            // _id.
            TopicDao.saveTopics(db, topics)
            DbUtils.saveAccounts(db, accounts)
            DbUtils.saveAccountStatusProfiles(db, userStatusJsonList)
            for (userStatusJson in userStatusJsonList) {
                CursorUtils.saveUserStatus(db, spaceKey, userStatusJson)
            }
            // Compiled once and rebound for each entry.
            val st = db.compileStatement(
                "update topics set unread_count = ?, read_post_id = ?, dm_account_id = ?, space_key = ? where _id = ?"
            )
            // 先頭の要素は space_key 用
            val args = arrayOfNulls<Any>(count + 1)
            // Counts conversations, not posts: unread counts 3, 0 and 5 give 2.
            var unreadDmCount = 0
            for (i in 0 until count) {
                val json = jsonList.getJSONObject(i)
                // The pair's first value is bound as the unread count and its second as the read
                // post id. Both go through Number so either integer type works.
                val unreadInfo = TopicDao.getReadState(json)
                val topicId = json.getJSONObject("topic").getLong("id")
                val accountId =
                    json.getJSONObject("directMessage").getJSONObject("account").getLong("id")
                st.bindLong(1, (unreadInfo.first as Number).toLong())
                st.bindLong(2, (unreadInfo.second as Number).toLong())
                st.bindLong(3, accountId)
                st.bindString(4, spaceKey)
                st.bindLong(5, topicId)
                st.executeUpdateDelete()
                // Topic ids fill slots 1 to count, leaving slot 0 for the space key, which is the
                // first placeholder of the delete.
                args[i + 1] = topicId
                if ((unreadInfo.first as Number).toLong() > 0L) {
                    unreadDmCount++
                }
            }
            // Removes this space's DM topics whose ids were not in the response. With an empty
            // response no "not in" clause is added, so every DM topic of the space is deleted and
            // args holds only the space key.
            val sql = StringBuilder("delete from topics where ")
            sql.append("dm_account_id is not null and space_key = ?")
            if (count > 0) {
                sql.append(" and _id not in (")
                CursorUtils.appendPlaceholders(sql, count)
                sql.append(")")
            }
            // Set here to fill the slot reserved when args was sized count + 1.
            args[0] = spaceKey
            db.execSQL(sql.toString(), args)
            db.execSQL(
                "update spaces set unread_dm_count = ? where key = ?",
                arrayOf<Any>(unreadDmCount, spaceKey)
            )
            // Passes a where clause that covers every DM topic of this space.
            PostStore.markNotificationsRead(
                db,
                "dm_account_id is not null and space_key = ?",
                arrayOf<Any>(spaceKey)
            )
            return unreadDmCount
        }
    }

    /**
     * These indexes must match the column order of the select in searchAccounts.
     */
    private val topicIdIndex = 1
    private val NAME_INDEX = 2
    private val FULL_NAME_INDEX = 3
    private val ACCOUNT_IMAGE_URL_INDEX = 4
    private val unreadCountIndex = 5
    private val onlineIndex = 6
    private val statusIdIndex = 7
    private val statusEmojiIndex = statusIdIndex + 1
    private val statusMessageIndex = statusIdIndex + 2
    private val statusClearAtIndex = statusIdIndex + 3
    private val statusSpaceKeyIndex = statusIdIndex + 4
    private val statusNotificationIndex = statusIdIndex + 5
}
