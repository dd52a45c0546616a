/*
 * Keeps the local topic_groups and topics tables in step with a space's my-topics listing from the
 * server. fetchMyTopics requests the listing with an ETag. Only when the body changed does it pass
 * the listing to saveMyTopics, inside one transaction that also reads the topics to sync.
 * saveMyTopics first upserts groups and deletes the ones no longer listed, then registers every
 * listed topic through TopicDao.saveTopics, resets the old kind or enabled flags, and rewrites
 * each listed topic's kind, group, order and read state. bindTopicRow handles the shared tail of
 * that last update. loadTopic reads one topic's group settings plus the ordered group list of its
 * space.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import app.api.VelvitorApi;
import app.chat.model.MyTopicInfo;
import dao.TopicDao;
import app.store.PostStore;
import app.util.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;

public final class MyTopicsSync {
    // saveMyTopics の UPDATE バインドの共通部分:
    // params 1-4 は呼び出し側、5-8 はここでバインドして実行する
    public static void bindTopicRow(SQLiteStatement statement, String spaceKey, JSONObject item)
            throws JSONException {
        // getReadState reads from the list item wrapper, not from the inner topic object; its
        // first value fills unread_count (parameter 5) and its second read_post_id (parameter 6).
        Pair<Long, Long> readState = TopicDao.getReadState(item);
        JSONObject topic = item.getJSONObject("topic");
        long id = topic.getLong("id");

        statement.bindLong(5, readState.first);
        statement.bindLong(6, readState.second);
        statement.bindString(7, spaceKey);
        statement.bindLong(8, id);
        // Every caller rebinds parameters 1 to 4 before each call, so no value carries over from
        // the previous row. An id with no stored row updates nothing, which is why saveMyTopics
        // registers all topics before running these updates.
        statement.executeUpdateDelete();
    }

    // /api/v1/spaces/{key}/myTopics(/all) を取得し DB を更新する。
    public static Pair<Boolean, List<Pair<Long, Long>>> fetchMyTopics(String spaceKey, boolean includeAll) throws JSONException {
        VelvitorApi.ApiResult result;
        if (includeAll) {
            result = VelvitorApi.getWithEtag("/api/v1/spaces/" + spaceKey + "/myTopics/all");
        } else {
            result = VelvitorApi.getWithEtag("/api/v1/spaces/" + spaceKey + "/myTopics");
        }

        // A not-modified reply has no body to save, so the tables are left alone, but the sync
        // list is still read and returned with changed set to false.
        boolean changed = !result.isNotModified();
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        // Saving and reading the sync list share one transaction. A JSONException while saving
        // skips setTransactionSuccessful, so endTransaction in the finally block rolls every write
        // back.
        db.beginTransaction();
        try {
            if (changed) {
                saveMyTopics(db, spaceKey, includeAll, result.getBody());
            }
            ArrayList<Pair<Long, Long>> displayableTopics = TopicDao.selectTopicsToSync(db, spaceKey, 1);
            db.setTransactionSuccessful();
            return Pair.create(changed, displayableTopics);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Needs the pinnedTopics, joinedTopics and myTopicGroups arrays, plus otherTopics when
     * includeAll is true; a missing one throws JSONException after ensureSpace has run.
     * fetchMyTopics calls it inside its transaction, so such a failure undoes everything.
     */
    public static void saveMyTopics(
            SQLiteDatabase db, String spaceKey, boolean includeAll, JSONObject res) throws JSONException {
        TopicDao.ensureSpace(db, spaceKey);
        JSONArray pinned_topics = res.getJSONArray("pinnedTopics");
        JSONArray joined_topics = res.getJSONArray("joinedTopics");
        JSONArray topic_groups = res.getJSONArray("myTopicGroups");
        // Stays null unless includeAll is true; every later read of it sits behind the same flag.
        JSONArray other_topics = null;
        if (includeAll) {
            other_topics = res.getJSONArray("otherTopics");
        }

        // 更新または追加
        HashSet<Long> currentIdSet = CursorUtils.queryLongSet(db,
                "select _id from topic_groups where space_key = ?",
                new String[]{spaceKey});
        // Both statements are compiled only on first use and closed after the loop, so a response
        // with no groups compiles neither.
        SQLiteStatement updateStmt = null;
        SQLiteStatement insertStmt = null;
        for (int i = 0; i < topic_groups.length(); ++i) {
            JSONObject item = topic_groups.getJSONObject(i);
            JSONObject group = item.getJSONObject("myTopicGroup");
            long id = group.getLong("id");
            String name = group.getString("name");
            String sortType = group.getString("sortType");
            boolean isMuted = group.getBoolean("isMuted");

            // currentIdSet starts as the group ids stored for this space, and each id found in the
            // response is removed. Whatever remains after the loop is a group the server no longer
            // lists.
            if (currentIdSet.contains(id)) {
                if (updateStmt == null) {
                    updateStmt = db.compileStatement("update topic_groups set space_key = ?, name = ?, " +
                            "sort_type = ?, is_muted = ?, order_no = ? where _id = ?");
                }
                updateStmt.bindString(1, spaceKey);
                updateStmt.bindString(2, name);
                updateStmt.bindString(3, sortType);
                updateStmt.bindLong(4, isMuted ? 1 : 0);
                // order_no is the group's position in the response, e.g. the third group gets 2;
                // loadTopic sorts the group list by it.
                updateStmt.bindLong(5, i);
                updateStmt.bindLong(6, id);
                updateStmt.executeUpdateDelete();

                currentIdSet.remove(id);
            } else {
                if (insertStmt == null) {
                    insertStmt = db.compileStatement("insert into topic_groups(_id, space_key, name, " +
                            "sort_type, is_muted, order_no) values (?, ?, ?, ?, ?, ?)");
                }
                insertStmt.bindLong(1, id);
                insertStmt.bindString(2, spaceKey);
                insertStmt.bindString(3, name);
                insertStmt.bindString(4, sortType);
                insertStmt.bindLong(5, isMuted ? 1 : 0);
                insertStmt.bindLong(6, i);
                insertStmt.executeInsert();
            }
        }
        if (updateStmt != null) {
            updateStmt.close();
        }
        if (insertStmt != null) {
            insertStmt.close();
        }

        // 残ったものは削除
        if (!currentIdSet.isEmpty()) {
            // The text is built once with one placeholder per leftover id. The replace below swaps
            // only the part before "in (", so the update and the delete share the same
            // placeholders and the same argument array.
            StringBuilder sb = new StringBuilder("delete from topic_groups where _id in (");
            CursorUtils.appendPlaceholders(sb, currentIdSet.size());
            sb.append(")");
            // Deleting by id only touches groups of this space, because the set was loaded with
            // the same space_key filter. Topics are detached first, or the cascade deletes them.
            db.execSQL(sb.toString().replace("delete from topic_groups where _id", "update topics set topic_group_id = null where topic_group_id"),
                    currentIdSet.toArray(new Object[0]));
            db.execSQL(sb.toString(),
                    currentIdSet.toArray(new Object[0]));
        }

        // 全トピックを集めて先に登録する
        ArrayList<JSONObject> allTopics = new ArrayList<JSONObject>();
        for (int i = 0; i < pinned_topics.length(); ++i) {
            allTopics.add(pinned_topics.getJSONObject(i).getJSONObject("topic"));
        }
        for (int i = 0; i < joined_topics.length(); ++i) {
            allTopics.add(joined_topics.getJSONObject(i).getJSONObject("topic"));
        }
        for (int i = 0; i < topic_groups.length(); ++i) {
            JSONArray topics = topic_groups.getJSONObject(i).getJSONArray("myTopics");
            for (int j = 0; j < topics.length(); ++j) {
                allTopics.add(topics.getJSONObject(j).getJSONObject("topic"));
            }
        }
        if (includeAll) {
            for (int i = 0; i < other_topics.length(); ++i) {
                allTopics.add(other_topics.getJSONObject(i).getJSONObject("topic"));
            }
        }
        // Registering the topics before the kind updates below gives each listed _id a row for
        // bindTopicRow's update to hit.
        TopicDao.saveTopics(db, allTopics);

        // 既存のトピックを一旦無効化 (includeAll でないときはマイトピックの種別を外す)
        Object[] noEnabledParams = new Object[]{spaceKey};
        final String noEnabledWhere;
        // With includeAll, every non-archived topic of the space with no dm_account_id is
        // disabled, and only those in the response get enabled = 1 again below. Without it, only
        // my_topic_kind is cleared, so unlisted topics keep their enabled flag.
        if (includeAll) {
            noEnabledWhere = "dm_account_id is null and space_key = ? and archived = 0";
            db.execSQL("update topics set enabled = 0 where enabled = 1 and " + noEnabledWhere,
                    noEnabledParams);
        } else {
            noEnabledWhere = "dm_account_id is null and space_key = ? and my_topic_kind is not null";
            db.execSQL("update topics set my_topic_kind = null where " + noEnabledWhere,
                    noEnabledParams);
        }

        // 各トピックの種別・グループ・並び順などを更新する
        updateStmt = db.compileStatement("update topics set my_topic_kind = ?, topic_group_id = ?, " +
                "ex_topic_group_id = ?, order_no = ?, unread_count = ?, read_post_id = ?, " +
                "dm_account_id = null, space_key = ?, enabled = 1 where _id = ?");
        // Pinned and joined topics use their index in their own array as order_no, and grouped
        // ones use their index inside their group. A topic listed in more than one array ends with
        // the values from the last loop that touches it.
        for (int i = 0; i < pinned_topics.length(); ++i) {
            JSONObject topic = pinned_topics.getJSONObject(i);
            updateStmt.bindString(1, "pinned");
            updateStmt.bindNull(2);
            // Only pinned entries read exTopicGroupId, from the list item wrapper; the other loops
            // bind null. loadTopic joins on this column for the group name.
            if (topic.isNull("exTopicGroupId")) {
                updateStmt.bindNull(3);
            } else {
                long exTopicGroupId = topic.getLong("exTopicGroupId");
                updateStmt.bindLong(3, exTopicGroupId);
            }
            updateStmt.bindLong(4, i);
            // 共通部分のバインドと実行はヘルパーに
            bindTopicRow(updateStmt, spaceKey, topic);
        }
        for (int i = 0; i < joined_topics.length(); ++i) {
            JSONObject topic = joined_topics.getJSONObject(i);
            updateStmt.bindString(1, "joined");
            updateStmt.bindNull(2);
            updateStmt.bindNull(3);
            updateStmt.bindLong(4, i);
            bindTopicRow(updateStmt, spaceKey, topic);
        }
        for (int i = 0; i < topic_groups.length(); ++i) {
            JSONObject group = topic_groups.getJSONObject(i);
            JSONArray topics = group.getJSONArray("myTopics");
            long groupId = group.getJSONObject("myTopicGroup").getLong("id");
            for (int j = 0; j < topics.length(); ++j) {
                JSONObject topic = topics.getJSONObject(j);
                updateStmt.bindString(1, "grouped");
                updateStmt.bindLong(2, groupId);
                updateStmt.bindNull(3);
                updateStmt.bindLong(4, j);
                bindTopicRow(updateStmt, spaceKey, topic);
            }
        }
        if (includeAll) {
            for (int i = 0; i < other_topics.length(); ++i) {
                JSONObject topic = other_topics.getJSONObject(i);
                // Other topics get no kind, group or order, but the shared statement still sets
                // enabled = 1, which re-enables them after the disable step above.
                updateStmt.bindNull(1);
                updateStmt.bindNull(2);
                updateStmt.bindNull(3);
                updateStmt.bindNull(4);
                bindTopicRow(updateStmt, spaceKey, topic);
            }
        }
        updateStmt.close();

        // Receives the same where clause and argument used for the reset, now evaluated after the
        // per-topic updates.
        PostStore.markNotificationsRead(db, noEnabledWhere, noEnabledParams);
    }

    // トピックのマイトピック情報と、同じスペースのグループ一覧を読み込む
    public static MyTopicInfo loadTopic(long topicId) {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
        MyTopicInfo result = null;
        String spaceKey = null;
        // The group name is joined on ex_topic_group_id, not topic_group_id, and a null
        // ex_topic_group_id comes back as -1. An archived or unknown topic matches no row, so the
        // method returns null.
        String q = "select t.name, t.my_topic_kind, t.topic_group_id, ifnull(t.ex_topic_group_id, -1), g.name, t.space_key" +
                " from topics t" +
                " left outer join topic_groups g on g._id = t.ex_topic_group_id" +
                " where t._id = ? and archived = 0";
        {
            Cursor c = db.rawQuery(q, new String[]{String.valueOf(topicId)});
            if (c.moveToNext()) {
                result = new MyTopicInfo();
                int idx = 0;
                c.getString(idx++); // name
                result.myTopicKind = c.getString(idx++);
                result.topicGroupId = c.getInt(idx++);
                result.exTopicGroupId = c.getInt(idx++);
                result.exTopicGroupName = c.getString(idx++);
                spaceKey = c.getString(idx++);
            }
            c.close();
        }

        if (result != null) {
            // Without a space key the group list is set to an empty list rather than left null.
            if (spaceKey != null) {
                // Groups come back in order_no order, which saveMyTopics sets from each group's
                // position in the server response.
                String q2 = "select _id, name from topic_groups where space_key = ? order by order_no";
                Cursor c2 = db.rawQuery(q2, new String[]{spaceKey});
                ArrayList<Pair<Integer, String>> myTopicGroups = new ArrayList<Pair<Integer, String>>();
                while (c2.moveToNext()) {
                    int idx = 0;
                    int gId = c2.getInt(idx++);
                    String name = c2.getString(idx++);
                    myTopicGroups.add(Pair.create(gId, name));
                }
                c2.close();

                result.topicGroups = myTopicGroups;
            } else {
                result.topicGroups = Collections.emptyList();
            }
        }

        return result;
    }
}
