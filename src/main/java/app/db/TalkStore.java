/*
 * Caches a talk's posts locally and returns the talk's details. fetchPosts requests the posts with
 * an ETag and returns null when nothing changed. Otherwise savePosts writes the topic, the posts
 * and the talk's paging markers in one transaction. It then calls deleteTalkPosts to drop local
 * talk_posts rows in the fetched range that the server no longer returned. searchTalks lists a
 * topic's talks, newest update first, optionally filtered by name or issue key.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.VelvitorApi;
import dao.TopicDao;
import app.store.PostStore;
import app.util.CursorUtils;
import velvitor.android.VelvitorApp;
import model.Talk;

public final class TalkStore {
    /**
     * Holds the topic and talk names and any backlog link. oldestPostId is -1 when the page was
     * empty.
     */
    public static final class TalkPostsResult {
        public final Talk topic = new Talk();

        public long oldestPostId;
        public boolean hasNext;
    }

    /**
     * Both bounds are exclusive, and a null bound is dropped. With minId 100, maxId 200 and posts
     * 150 and 160, rows with post_id 101 to 199 are deleted except 150 and 160. With no posts and
     * both bounds null, every row of the talk is deleted.
     */
    public static void deleteTalkPosts(SQLiteDatabase db, long talkId, Long minId, Long maxId, List<JSONObject> posts) throws JSONException {
        StringBuilder sql = new StringBuilder();
        sql.append("delete from talk_posts where talk_id = ?");
        ArrayList<Object> params = new ArrayList();
        params.add(talkId);
        if (minId != null) {
            sql.append(" and ? < post_id");
            params.add(minId);
        }
        if (maxId != null) {
            sql.append(" and post_id < ?");
            params.add(maxId);
        }
        if (!posts.isEmpty()) {
            sql.append(" and post_id not in(");
            // The number of placeholders must equal posts.size() to match the ids added in the
            // loop below.
            CursorUtils.appendPlaceholders(sql, posts.size());
            sql.append(")");
            for (JSONObject post : posts) {
                params.add(post.getLong("id"));
            }
        }
        db.execSQL(sql.toString(), params.toArray());
    }

    public static Cursor searchTalks(long topicId, CharSequence s) {
        VelvitorApp app = VelvitorApp.instance;
        SQLiteDatabase db = app.dbHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select _id, name, backlog_issue_key");
        sql.append(" from talks");
        sql.append(" where topic_id = ?");
        ArrayList<Object> params = new ArrayList();
        // rawQuery binds only strings, so the topic id and both patterns are passed as strings.
        params.add(Long.toString(topicId));
        if (!TextUtils.isEmpty(s)) {
            sql.append(" and (name like ? or backlog_issue_key like ?)");
            params.add("%" + s + "%");
            params.add("%" + s + "%");
        }
        sql.append(" order by updated_at desc");
        return db.rawQuery(sql.toString(), params.toArray(new String[0]));
    }

    public static TalkPostsResult fetchPosts(long topicId, long talkId) throws JSONException {
        VelvitorApi.ApiResult result = VelvitorApi.getWithEtag("/api/v1/topics/" + topicId + "/talks/" + talkId + "/posts");
        if (result.isNotModified()) {
            // A null result means the server reported no change and the cached posts stand.
            return null;
        }
        return savePosts(talkId, null, result.getBody());
    }

    /**
     * beforePostId is null for the newest page, and otherwise is the id the older page was
     * requested before.
     */
    public static TalkPostsResult savePosts(long talkId, Long beforePostId, JSONObject json) throws JSONException {
        JSONObject topicJson = json.getJSONObject("topic");
        List<JSONObject> posts = VelvitorApi.toJsonObjectList(json.getJSONArray("posts"));
        boolean hasNext = json.getBoolean("hasNext");
        VelvitorApp instance = VelvitorApp.instance;
        SQLiteDatabase writableDatabase = instance.dbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            TopicDao.saveTopics(writableDatabase, Collections.singletonList(topicJson));
            Long oldestPostId;
            // An empty newest page clears the oldest-post marker. An empty older page only records
            // that nothing older exists.
            if (posts.isEmpty()) {
                String[] array = { Long.toString(talkId) };
                if (beforePostId == null) {
                    writableDatabase.execSQL("update talks set list_oldest_post_id = null, list_has_older = 0 where _id = ?", array);
                }
                else {
                    writableDatabase.execSQL("update talks set list_has_older = 0 where _id = ?", array);
                }
                oldestPostId = null;
            }
            else {
                PostStore.savePosts(writableDatabase, posts, false);
                // The first element of the returned array is recorded as the talk's oldest listed
                // post.
                oldestPostId = json.getJSONArray("posts").getJSONObject(0).getLong("id");
                writableDatabase.execSQL("update talks set list_oldest_post_id = ?, list_has_older = ? where _id = ?", new Object[] { oldestPostId, hasNext ? 1 : 0, talkId });
            }
            // Deletes rows strictly between oldestPostId and beforePostId that are not in this
            // page. On an empty page, oldestPostId is null, so everything below beforePostId is
            // deleted, or the whole talk when that is null too.
            deleteTalkPosts(writableDatabase, talkId, oldestPostId, beforePostId, posts);
            // Success is marked before the result is built. A JSON error while reading the talk
            // below still commits the saved data.
            writableDatabase.setTransactionSuccessful();
            final JSONObject talkJson = json.getJSONObject("talk");
            final TalkPostsResult talkPostsResult = new TalkPostsResult();
            final String topicName = topicJson.getString("name");
            final Talk topic = talkPostsResult.topic;
            topic.topicName = topicName;
            topic.name = talkJson.getString("name");
            if (!talkJson.isNull("backlog")) {
                final JSONObject backlog = talkJson.getJSONObject("backlog");
                topic.backlogSpaceUrl = backlog.getString("spaceUrl");
                topic.backlogIssueKey = backlog.getString("issueKey");
            }
            talkPostsResult.hasNext = hasNext;
            talkPostsResult.oldestPostId = ((oldestPostId == null) ? -1L : oldestPostId);
            return talkPostsResult;
        }
        finally {
            writableDatabase.endTransaction();
        }
    }
}
