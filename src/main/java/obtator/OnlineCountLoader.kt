/*
 * Runs as a WeakAsyncTask. It first publishes the topic's member cursor as progress, then runs one
 * aggregate SQL query over the topic's accounts and returns the resulting pair to the callback.
 */
package obtator

import android.database.Cursor
import android.util.Pair

import app.api.WeakAsyncTask
import app.db.TopicAccountDao

class OnlineCountLoader(
    val topicId: Long,
    val repository: TopicAccountDao,
    result: WeakAsyncTask.Callback<Cursor, Pair<Int, Int>>
) : WeakAsyncTask<Cursor, Pair<Int, Int>>(result) {

    // Returns (online members, all members) of the topic, bots excluded
    override fun computeResult(): Pair<Int, Int>? {
        val accounts = repository.searchAccounts(topicId, null)
        // The progress step hands the callback the member list before the counts are computed.
        notifyProgress(accounts)
        // The exists subquery counts an account once even if it has several topic rows;
        // sum(online) equals the number online only while that column holds 0 or 1.
        val sql = "select sum(online), count(*) from accounts \n" +
                "where exists (select * from topic_accounts where account_id = _id and topic_id = ? and is_bot = 0)"
        val db = repository.readableDB
        return db.rawQuery(sql, arrayOf(topicId.toString())).use { cursor ->
            if (cursor.moveToFirst()) {
                return Pair.create(cursor.getInt(0), cursor.getInt(1))
            }
            null
        }
    }
}
