/*
 * Lists and syncs a space's topics, including direct-message topics whose shown name and image
 * come from the joined account. queryTopics and searchTopics build cursors over topics left-joined
 * to accounts. fetchTopics pulls the topic list with an ETag, saves it when it changed and returns
 * the topics chosen for sync, which fetchTopicUpdates passes to saveBookmark one by one.
 * saveTopicMembers rewrites the topic_members rows for groups, accounts and invitations.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.VelvitorApi;
import dao.TopicDao;
import velvitor.android.VelvitorApp;

public final class TopicStore {
    public static Cursor queryTopics(CharSequence s, String searchKey) {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        // Column 5 is the kind: 1 for a named topic, 2 for a direct message. Sorting by it and
        // then by column 6 descending puts named topics before direct messages, each newest first.
        sql.append("select t._id as _id, case when dm_account_id is null then t.name else a.full_name end, a.name, a.image_url, case when t.dm_account_id is null then 1 else 2 end, t.last_updated_at from topics t");
        sql.append(" left outer join accounts a on a._id = t.dm_account_id where t.space_key = ?");

        boolean hasText = !TextUtils.isEmpty(s);
        String[] params;
        if (hasText) {
            String stem = "%" + s.toString() + "%";
            // The shown name or the direct-message account's name must contain the text.
            sql.append(" and (case when dm_account_id is null then t.name else a.full_name end like ? or a.name like ?) ");
            params = new String[] { searchKey, stem, stem };
        } else {
            // The placeholder row has kind 0, so the final order puts it before all topics.
            sql.append("union all select -1, '', null, null, 0, null ");
            params = new String[] { searchKey };
        }
        return db.rawQuery(sql.toString() + "order by 5, 6 desc", params);
    }

    public static Cursor searchTopics(CharSequence s, String spaceKey) {
        VelvitorApp app = VelvitorApp.instance;
        StringBuilder sql = new StringBuilder();
        sql.append("select t._id, case when dm_account_id is null then t.name else a.full_name end, a.image_url");
        sql.append(" from topics t");
        sql.append(" left outer join accounts a on a._id = t.dm_account_id");
        // Archived topics are left out.
        sql.append(" where t.space_key = ? and archived = 0 ");
        ArrayList<String> params = new ArrayList<>();
        params.add(spaceKey);
        if (!TextUtils.isEmpty(s)) {
            sql.append("and case when dm_account_id is null then t.name else a.full_name end like ? ");
            params.add("%" + s.toString() + "%");
        }

        // Topics with a my_topic_kind come first, then direct messages (a._id present) before
        // named topics, then pinned before others, then newest first.
        sql.append("order by t.my_topic_kind is null, a._id is null, case t.my_topic_kind when 'pinned' then 0 else 1 end, t.last_updated_at desc");
        SQLiteDatabase db = app.dbHelper.getReadableDatabase();
        return db.rawQuery(sql.toString(), params.toArray(new String[params.size()]));
    }

    public static Pair<Boolean, List<Pair<Long, Long>>> fetchTopics(String space, Boolean isArchived) throws JSONException {
        // A null isArchived leaves the archive filter out of the request.
        final VelvitorApi.ApiResult result = VelvitorApi.getWithEtag("/api/v3/topics?spaceKey=" + space + (isArchived == null ? "" : "&isArchived=" + isArchived));
        final boolean isFresh = !result.isNotModified();

        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (isFresh) {
                TopicDao.saveSpaceTopics(db, space, result.getBody(), isArchived);
            }

            // The sync list is read inside the same transaction as the save, so it reflects the
            // topics just written.
            ArrayList<Pair<Long, Long>> updates = TopicDao.selectTopicsToSync(db, space, 2);
            db.setTransactionSuccessful();
            // The pair holds whether new data was saved and the pairs to sync. The finally block
            // commits after the return value is built.
            return Pair.create(isFresh, updates);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Brings the topic's notification state up to date after its posts were fetched: once the
     * topic has no unread posts left, its posts still flagged as unread notifications become read.
     */
    public static void update(long topicId) {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        // The selection binds the topic's id as its one argument against _id.
        app.store.PostStore.markNotificationsRead(db, "_id = ?", new Object[] { topicId });
    }

    public static void fetchTopicUpdates(List<Pair<Long, Long>> list) {
        // A null list does nothing. Each pair's first and second values are passed to saveBookmark
        // in list order.
        if (list != null) {
            for (Pair<Long, Long> item : list) {
                VelvitorApi.saveBookmark(item.first, item.second);
            }
        }
    }

    /**
     * groups and accounts must not be null, while topicInvitations may be. Existing rows for the
     * topic are deleted first, so the call replaces the member list.
     */
    public static void saveTopicMembers(SQLiteDatabase db, long topicId, JSONArray groups, ArrayList<JSONObject> accounts, JSONArray topicInvitations) throws JSONException {
        db.execSQL("delete from topic_members where topic_id = ?", new Object[] { topicId });

        // One statement is reused for every row, and its bindings persist between executions. Each
        // column is therefore bound, as a value or null, on every row.
        SQLiteStatement insert = db.compileStatement("insert into topic_members (topic_id, group_id, account_id, invite_id, email_address) values (?, ?, ?, ?, ?)");

        int length = groups.length();
        for (int i = 0; i < length; i++) {
            final JSONObject item = groups.getJSONObject(i);
            final int groupId = item.getJSONObject("group").getInt("id");
            insert.bindLong(1, topicId);
            insert.bindLong(2, groupId);
            insert.bindNull(3);
            insert.bindNull(4);
            insert.bindNull(5);
            insert.executeInsert();
        }

        for (JSONObject item : accounts) {
            final int accountId = item.getInt("id");
            insert.bindLong(1, topicId);
            insert.bindNull(2);
            insert.bindLong(3, accountId);
            insert.bindNull(4);
            insert.bindNull(5);
            insert.executeInsert();
        }

        if (topicInvitations != null) {
            length = topicInvitations.length();
            for (int i = 0; i < length; i++) {
                JSONObject topicInvitation = topicInvitations.getJSONObject(i);
                // An invitation may have no account, for example one addressed only by email, and
                // then account_id stays null.
                Integer accountId = topicInvitation.isNull("account") ? null : topicInvitation.getJSONObject("account").getInt("id");
                long inviteId = topicInvitation.getLong("id");
                String emailAddress = topicInvitation.isNull("mailAddress") ? null : topicInvitation.getString("mailAddress");
                insert.bindLong(1, topicId);
                insert.bindNull(2);

                if (accountId == null) {
                    insert.bindNull(3);
                } else {
                    insert.bindLong(3, accountId.intValue());
                }

                // Invitation rows always carry the invite id, and group and account rows never do.
                insert.bindLong(4, inviteId);

                if (emailAddress == null) {
                    insert.bindNull(5);
                } else {
                    insert.bindString(5, emailAddress);
                }

                insert.executeInsert();
            }
        }
    }
}
