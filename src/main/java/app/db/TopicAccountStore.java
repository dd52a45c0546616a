/*
 * Caches which accounts belong to a topic and whether they are online, and queries them for lists.
 * syncTopicAccounts reads topics.members_expires_at. When that time has passed, it fetches the
 * members' status with an ETag and lets saveTopicAccounts replace the topic's rows. Either way it
 * pushes the expiry one minute ahead. queryTopicAccounts reads either a topic's members or, for
 * topic ids below 1, the friend accounts.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import account.AccountDao;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.VelvitorApi;
import app.util.CursorUtils;
import velvitor.android.VelvitorApp;

public final class TopicAccountStore {
    public static Cursor queryTopicAccounts(long topicId, String s, boolean excludeBots) {
        VelvitorApp app = VelvitorApp.instance;
        SQLiteDatabase db = app.dbHelper.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("select _id, name, full_name, image_url, is_bot from accounts where ");
        if (excludeBots) {
            sb.append("is_bot = 0 and ");
        }
        ArrayList<String> list = new ArrayList<>();
        // A topicId of 0 or below lists friends (friend = 1) instead of a topic's members.
        if (topicId < 1L) {
            sb.append("friend = 1 ");
        }
        else {
            sb.append("exists (select * from topic_accounts where account_id = _id and topic_id = ?) ");
            list.add(Long.toString(topicId));
        }
        if (s != null && s.length() > 0) {
            final String pattern = "%" + s + "%";
            sb.append("and ( name like ? or full_name like ? ) ");
            list.add(pattern);
            list.add(pattern);
        }
        else {
            // Without a search term, a placeholder row with _id -1 and an empty name is prepended.
            // Sorting on the name column puts the empty name first.
            sb.insert(0, "select -1 as _id, '', '', '', 0 union all ");
        }
        sb.append("order by 2 COLLATE NOCASE");
        final Cursor cursor = db.rawQuery(sb.toString(), list.toArray(new String[list.size()]));
        // Calling getCount runs the query now, on the calling thread, before the cursor is
        // returned.
        cursor.getCount();
        return cursor;
    }

    public static void syncTopicAccounts(long topicId) {
        VelvitorApp app = VelvitorApp.instance;
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();

        final long expiry = CursorUtils.longForQuery(db, "select members_expires_at from topics where _id = ?", new String[] { Long.toString(topicId) });
        // An expiry at or before the current time triggers a fetch. For example, an expiry of 0
        // always fetches.
        if (expiry <= System.currentTimeMillis()) {
            final VelvitorApi.ApiResult result = VelvitorApi.getWithEtag("/api/v1/topics/" + topicId + "/members/status");
            db.beginTransaction();

            try {
                if (!result.isNotModified()) {
                    saveTopicAccounts(db, topicId, result.getBody());
                }

                // The next sync is allowed 60000 ms, one minute, from now. This is written even
                // when the server answered not modified.
                db.execSQL("update topics set members_expires_at = ? where _id = ?", new String[] { Long.toString(System.currentTimeMillis() + 60000L), Long.toString(topicId) });
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static void saveTopicAccounts(SQLiteDatabase db, long topicId, JSONObject json) {
        try {
            JSONArray accounts = json.getJSONArray("accounts");
            AccountDao.saveAccounts(db, VelvitorApi.toAccountList(accounts));

            // Membership is fully replaced: all of the topic's rows are removed, then one row is
            // inserted per returned account.
            db.execSQL("delete from topic_accounts where topic_id = ?", new Long[] { topicId });
            SQLiteStatement topicAccounts = db.compileStatement("insert into topic_accounts(topic_id, account_id) values(?, ?)");
            SQLiteStatement accountInsert = db.compileStatement("update accounts set online = ? where _id = ?");
            int length = accounts.length();

            for (int i = 0; i < length; i++) {
                JSONObject status = accounts.getJSONObject(i);
                final int accountId = status.getJSONObject("account").getInt("id");
                topicAccounts.bindLong(1, topicId);
                topicAccounts.bindLong(2, accountId);
                topicAccounts.executeInsert();
                // online is stored as 1 or 0 from the status entry's boolean.
                accountInsert.bindLong(1, (long) (status.getBoolean("online") ? 1 : 0));
                accountInsert.bindLong(2, accountId);
                accountInsert.executeUpdateDelete();
            }
            topicAccounts.close();
            accountInsert.close();
        } catch (Throwable thrown) {
            // JSONException and any other throwable propagate unchecked through rethrow.
            throw rethrow(thrown);
        }
    }

    // Throws any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
