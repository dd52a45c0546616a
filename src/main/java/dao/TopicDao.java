package dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import account.AccountDao;

import app.api.VelvitorApi;
import app.chat.model.AttachmentDraft;
import app.chat.model.PostData;
import app.db.AccountStore;
import app.db.PostRepository;
import app.main.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;

/**
 * The writer of topics, talks, sending posts and the space rows they hang on. Everything is
 * synchronous SQLite: run it off the main thread, inside the caller's transaction where it has one.
 * topics, spaces, talks and space_groups are parents of ON DELETE CASCADE children, so rows are
 * updated first and inserted only when the update matched nothing (never INSERT OR REPLACE).
 */
public final class TopicDao {

    /**
     * Upserts topic objects {id, name, description?, lastUpdatedAt?, isArchived?}. A missing optional
     * field keeps the stored value; space, DM partner and my-topic columns are left to the callers.
     */
    public static void saveTopics(SQLiteDatabase db, Collection<JSONObject> topics) throws JSONException {
        SQLiteStatement update = db.compileStatement("update topics set name = ?, description = ifnull(?, description), "
                + "last_updated_at = ifnull(?, last_updated_at), archived = ifnull(?, archived) where _id = ?");
        // A new topic gets 0 for an absent lastUpdatedAt or isArchived, but its description may
        // stay NULL.
        SQLiteStatement insert = db.compileStatement("insert into topics(_id, name, description, last_updated_at, archived) "
                + "values (?, ?, ?, ifnull(?, 0), ifnull(?, 0))");
        for (JSONObject topic : topics) {
            long id = topic.getLong("id");
            String name = topic.getString("name");
            String description = topic.isNull("description") ? null : topic.getString("description");
            Long lastUpdatedAt = topic.isNull("lastUpdatedAt") ? null : AppUtils.parseRfc3339(topic.getString("lastUpdatedAt"));
            // isArchived becomes 1 or 0 to match the integer column, while null means the stored
            // value is kept.
            Long archived = topic.isNull("isArchived") ? null : (topic.getBoolean("isArchived") ? 1L : 0L);
            bind(update, name, description, lastUpdatedAt, archived, id);
            if (update.executeUpdateDelete() == 0) {
                bind(insert, id, name, description, lastUpdatedAt, archived);
                insert.executeInsert();
            }
        }
    }

    /** Binds the values in order, nulls included (a reused statement keeps old bindings otherwise). */
    private static void bind(SQLiteStatement statement, Object... values) {
        // Statement parameters are 1-based, hence i + 1. Only a Long binds as an integer; any
        // other object, an Integer or a Boolean for instance, binds as its toString text.
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value == null) {
                statement.bindNull(i + 1);
            } else if (value instanceof Long) {
                statement.bindLong(i + 1, (Long) value);
            } else {
                statement.bindString(i + 1, value.toString());
            }
        }
    }

    /**
     * The server's read state of one list item {topic, unreadCount?, bookmark?{postId}}:
     * (unread count, id of the last read post), 0 for what is missing.
     */
    public static Pair<Long, Long> getReadState(JSONObject item) throws JSONException {
        // optLong gives 0 when unreadCount is absent or null, and isNull treats an absent bookmark
        // the same as a null one.
        long unreadCount = item.optLong("unreadCount", 0);
        long readPostId = item.isNull("bookmark") ? 0 : item.getJSONObject("bookmark").getLong("postId");
        return Pair.create(unreadCount, readPostId);
    }

    /**
     * Topics of the space whose server bookmark lags behind the newest cached post although the
     * server counts nothing unread: (topic id, newest post id), to be sent with saveBookmark.
     * kind 1 = my topics, 2 = topics other than DMs, 3 = DMs.
     */
    public static ArrayList<Pair<Long, Long>> selectTopicsToSync(SQLiteDatabase db, String spaceKey, int kind) {
        // Any kind other than 1 or 2 selects DMs. Only these fixed fragments are concatenated into
        // the SQL.
        String kindWhere = kind == 1 ? "t.my_topic_kind is not null"
                : kind == 2 ? "t.dm_account_id is null" : "t.dm_account_id is not null";
        ArrayList<Pair<Long, Long>> result = new ArrayList<>();
        Cursor c = db.rawQuery("select t._id, max(p._id) from topics t inner join posts p on p.topic_id = t._id"
                + " where t.space_key = ? and t.unread_count = 0 and " + kindWhere
                + " group by t._id having max(p._id) > t.read_post_id", new String[]{spaceKey});
        while (c.moveToNext()) {
            result.add(Pair.create(c.getLong(0), c.getLong(1)));
        }
        c.close();
        return result;
    }

    /** Makes sure a spaces row exists for the key, so rows referencing it can be written. */
    public static void ensureSpace(SQLiteDatabase db, String spaceKey) {
        if (spaceKey != null) {
            // insert or ignore keeps an existing name and image. New rows get empty placeholders
            // until saveSpace fills them, and a null key writes nothing.
            db.execSQL("insert or ignore into spaces(key, name, image_url) values (?, '', '')", new Object[]{spaceKey});
        }
    }

    /**
     * Stores a GET /api/v3/topics page {topics[]{topic, unreadCount?, bookmark?}} of the space. Topics
     * of the space inside the filter (all non-DM topics when isArchived is null) that the page does
     * not list are disabled, not deleted, so their cached posts stay.
     */
    public static void saveSpaceTopics(SQLiteDatabase db, String spaceKey, JSONObject body, Boolean isArchived) throws JSONException {
        // The space row comes first so that topics can reference its key.
        ensureSpace(db, spaceKey);
        JSONArray items = body.getJSONArray("topics");
        ArrayList<JSONObject> topics = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            topics.add(items.getJSONObject(i).getJSONObject("topic"));
        }
        if (isArchived == null) {
            db.execSQL("update topics set enabled = 0 where dm_account_id is null and space_key = ?", new Object[]{spaceKey});
        } else {
            db.execSQL("update topics set enabled = 0 where dm_account_id is null and space_key = ? and archived = ?",
                    new Object[]{spaceKey, isArchived ? 1 : 0});
        }
        // Topics are disabled first and then re-enabled by the loop below, so a topic listed on
        // the page ends with enabled = 1 and an unlisted one stays 0.
        saveTopics(db, topics);
        SQLiteStatement update = db.compileStatement("update topics set space_key = ?, archived = ifnull(?, archived), "
                + "unread_count = ?, read_post_id = ?, enabled = 1 where _id = ?");
        for (int i = 0; i < items.length(); i++) {
            Pair<Long, Long> readState = getReadState(items.getJSONObject(i));
            // topics.get(i) belongs to items index i, since both are filled from the same array in
            // order. A null archived value keeps the stored flag.
            bind(update, spaceKey, isArchived == null ? null : (isArchived ? 1L : 0L), readState.first, readState.second,
                    topics.get(i).getLong("id"));
            update.executeUpdateDelete();
        }
    }

    /**
     * Stores the topic of a response {topic, mySpace?, directMessage?{account}} with its space and
     * DM partner, and returns the topic id.
     */
    public static long saveTopicResponse(SQLiteDatabase db, JSONObject body) throws JSONException {
        JSONObject topic = body.getJSONObject("topic");
        long topicId = topic.getLong("id");
        saveTopics(db, Collections.singletonList(topic));
        if (!body.isNull("mySpace")) {
            JSONObject mySpace = body.getJSONObject("mySpace");
            // The space is saved before space_key points at it, and the account before
            // dm_account_id does.
            saveSpace(db, mySpace);
            db.execSQL("update topics set space_key = ? where _id = ?", new Object[]{getSpaceKey(mySpace), topicId});
        }
        if (!body.isNull("directMessage")) {
            JSONObject account = body.getJSONObject("directMessage").getJSONObject("account");
            AccountDao.saveAccounts(db, Collections.singletonList(account));
            db.execSQL("update topics set dm_account_id = ? where _id = ?", new Object[]{account.getLong("id"), topicId});
        }
        return topicId;
    }

    /** The key of a mySpace object {space{key, name, imageUrl}, myRole}. */
    public static String getSpaceKey(JSONObject mySpace) throws JSONException {
        return mySpace.getJSONObject("space").getString("key");
    }

    /** Upserts the spaces row of a mySpace object {space{key, name, imageUrl}, myRole}. */
    public static void saveSpace(SQLiteDatabase db, JSONObject mySpace) throws JSONException {
        JSONObject space = mySpace.getJSONObject("space");
        String key = space.getString("key");
        String name = space.getString("name");
        String imageUrl = space.getString("imageUrl");
        String myRole = mySpace.getString("myRole");
        SQLiteStatement update = db.compileStatement("update spaces set name = ?, image_url = ?, my_role = ? where key = ?");
        bind(update, name, imageUrl, myRole, key);
        if (update.executeUpdateDelete() == 0) {
            db.execSQL("insert into spaces(key, name, image_url, my_role) values (?, ?, ?, ?)", new Object[]{key, name, imageUrl, myRole});
        }
    }

    /** Upserts space_groups from groups[]{group{id, name, imageUrl?, memberCount?}}. */
    public static void saveGroups(SQLiteDatabase db, String spaceKey, JSONArray groups) throws JSONException {
        SQLiteStatement update = db.compileStatement("update space_groups set space_key = ?, name = ?, image_url = ?, member_count = ? where _id = ?");
        // The column order matches the update's parameter order, with _id last, so one values
        // array binds both statements.
        SQLiteStatement insert = db.compileStatement("insert into space_groups(space_key, name, image_url, member_count, _id) values (?, ?, ?, ?, ?)");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i).getJSONObject("group");
            Object[] values = {spaceKey, group.getString("name"), group.isNull("imageUrl") ? null : group.getString("imageUrl"),
                    group.isNull("memberCount") ? null : group.getLong("memberCount"), group.getLong("id")};
            bind(update, values);
            if (update.executeUpdateDelete() == 0) {
                bind(insert, values);
                insert.executeInsert();
            }
        }
    }

    /**
     * Caches the answer of POST /api/v2/spaces/{key}/members {accounts[], groups[]{group}} for the
     * local member search: accounts, their space_accounts links and the space's groups.
     */
    public static void saveSpaceMembers(SQLiteDatabase db, String spaceKey, JSONObject members) throws JSONException {
        // The spaces row must exist before space_accounts and space_groups rows reference it.
        ensureSpace(db, spaceKey);
        List<JSONObject> accounts = VelvitorApi.toJsonObjectList(members.getJSONArray("accounts"));
        AccountDao.saveAccounts(db, accounts);
        // insert or ignore turns an existing link into a no-op, so repeated calls add no
        // duplicate.
        SQLiteStatement link = db.compileStatement("insert or ignore into space_accounts(space_key, account_id) values (?, ?)");
        for (JSONObject account : accounts) {
            bind(link, spaceKey, account.getLong("id"));
            link.executeInsert();
        }
        saveGroups(db, spaceKey, members.getJSONArray("groups"));
    }

    /**
     * Saves the topic object of each search-result post, so the posts can reference it. Returns
     * topic id -> DM partner id (null when the post carries no directMessage), for updateTopics
     * once the posts and their accounts are stored.
     */
    public static HashMap<Long, Long> savePostTopics(SQLiteDatabase db, List<JSONObject> posts) throws JSONException {
        HashMap<Long, Long> dmAccountIds = new HashMap<>();
        HashMap<Long, JSONObject> topics = new HashMap<>();
        for (JSONObject post : posts) {
            JSONObject topic = post.getJSONObject("topic");
            long topicId = topic.getLong("id");
            topics.put(topicId, topic);
            // A directMessage from any post of the topic wins. A later post without one does not
            // overwrite the partner already found.
            if (!post.isNull("directMessage")) {
                dmAccountIds.put(topicId, post.getJSONObject("directMessage").getJSONObject("account").getLong("id"));
            } else if (!dmAccountIds.containsKey(topicId)) {
                dmAccountIds.put(topicId, null);
            }
        }
        // The map keeps one object per topic id, the last one seen, so each topic is saved once.
        saveTopics(db, topics.values());
        return dmAccountIds;
    }

    /** Ties the topics from savePostTopics to the space and to their DM partner. */
    public static void updateTopics(SQLiteDatabase db, String spaceKey, Map<Long, Long> dmAccountIds) {
        for (Map.Entry<Long, Long> entry : dmAccountIds.entrySet()) {
            // The space key is always overwritten. A null partner keeps the stored dm_account_id
            // through ifnull.
            db.execSQL("update topics set space_key = ?, dm_account_id = ifnull(?, dm_account_id) where _id = ?",
                    new Object[]{spaceKey, entry.getValue(), entry.getKey()});
        }
    }

    /**
     * Saves the topic of each liked post {post, topic, directMessage?{account}}; the accounts are
     * already saved, so the DM partner is tied at once.
     */
    public static void saveLikedPostsTopics(SQLiteDatabase db, JSONArray likedPosts) throws JSONException {
        ArrayList<JSONObject> topics = new ArrayList<>();
        for (int i = 0; i < likedPosts.length(); i++) {
            topics.add(likedPosts.getJSONObject(i).getJSONObject("topic"));
        }
        saveTopics(db, topics);
        for (int i = 0; i < likedPosts.length(); i++) {
            JSONObject item = likedPosts.getJSONObject(i);
            if (!item.isNull("directMessage")) {
                // topics.get(i) is the topic of likedPosts index i, since both are filled in the
                // same order.
                db.execSQL("update topics set dm_account_id = ? where _id = ?", new Object[]{
                        item.getJSONObject("directMessage").getJSONObject("account").getLong("id"), topics.get(i).getLong("id")});
            }
        }
    }

    /**
     * Sets spaces.has_unread_like from the cached likes: whether someone else liked one of my posts
     * in the space after the read position read_like_id.
     */
    public static void updateLikesUnread(SQLiteDatabase db, String spaceKey) {
        int myId = AccountStore.getMyAccountId();
        // exists yields 1 or 0. My own likes are excluded, and a null read_like_id counts every
        // like. For example, with read_like_id 50, another account's like with _id 51 on my post
        // sets the flag to 1.
        db.execSQL("update spaces set has_unread_like = exists (select * from post_likes pl"
                + " inner join posts p on p._id = pl.post_id inner join topics t on t._id = p.topic_id"
                + " where t.space_key = spaces.key and p.account_id = ? and pl.account_id <> ?"
                + " and pl._id > ifnull(spaces.read_like_id, 0)) where key = ?", new Object[]{myId, myId, spaceKey});
    }

    /**
     * Upserts talks {id, topicId, name, updatedAt?, backlog?{spaceUrl, issueKey}}; existingIds tells
     * which are stored already. Returns the ids saved. A missing backlog keeps the stored link.
     */
    public static List<Long> saveTalks(SQLiteDatabase db, Collection<JSONObject> talks, Set<Long> existingIds) throws JSONException {
        SQLiteStatement update = db.compileStatement("update talks set topic_id = ?, name = ?, updated_at = ifnull(?, updated_at), "
                + "backlog_space_url = ifnull(?, backlog_space_url), backlog_issue_key = ifnull(?, backlog_issue_key) where _id = ?");
        // The column order matches the update statement, with _id last, so the same values array
        // binds both.
        SQLiteStatement insert = db.compileStatement("insert into talks(topic_id, name, updated_at, backlog_space_url, backlog_issue_key, _id) "
                + "values (?, ?, ifnull(?, 0), ?, ?, ?)");
        ArrayList<Long> ids = new ArrayList<>();
        for (JSONObject talk : talks) {
            long id = talk.getLong("id");
            JSONObject backlog = talk.isNull("backlog") ? null : talk.getJSONObject("backlog");
            Object[] values = {talk.getLong("topicId"), talk.getString("name"),
                    talk.isNull("updatedAt") ? null : AppUtils.parseRfc3339(talk.getString("updatedAt")),
                    backlog == null ? null : backlog.getString("spaceUrl"), backlog == null ? null : backlog.getString("issueKey"), id};
            boolean updated = false;
            // An id absent from existingIds skips the update. One that is listed but matches no
            // row falls back to insert.
            if (existingIds.contains(id)) {
                bind(update, values);
                updated = update.executeUpdateDelete() > 0;
            }
            if (!updated) {
                bind(insert, values);
                insert.executeInsert();
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * Stores a post being sent (sending_posts and its sending_attachments) and returns (request body,
     * sending post id). The body is null while an attachment still lacks its file key (fileKeys
     * null); it is also kept in sending_posts.json for a retry. repliedPostId is -1 for no reply;
     * the talks of the replied post, and talkId when given, become the post's talks. failed marks it
     * to be sent later (offline).
     */
    public static Pair<JSONObject, Long> postMessage(long topicId, String message, long repliedPostId, boolean failed,
            List<?> attachments, List<?> fileKeys, Long talkId) throws JSONException {
        Set<Long> talkIds = new HashSet<>();
        // -1 means no reply; any id from 0 up adds the talks of the replied post.
        if (repliedPostId > -1) {
            for (Object id : PostRepository.getTalkIds(repliedPostId)) {
                talkIds.add((Long) id);
            }
        }
        if (talkId != null) {
            talkIds.add(talkId);
        }
        JSONObject body = null;
        if (fileKeys != null) {
            ArrayList<String> keys = new ArrayList<>();
            for (Object key : fileKeys) {
                keys.add((String) key);
            }
            body = VelvitorApi.buildPostBody(message, repliedPostId, keys, talkIds);
        }
        // The request body is built before the transaction. The transaction makes the post row and
        // its attachments commit together or not at all.
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement insert = db.compileStatement("insert into sending_posts(topic_id, message, replied_post_id, has_talks, failed, json) "
                    + "values (?, ?, ?, ?, ?, ?)");
            // Only a has_talks flag is stored here; the talk ids themselves go into the body.
            bind(insert, topicId, message, repliedPostId, talkIds.isEmpty() ? 0L : 1L, failed ? 1L : 0L, body);
            long sendingPostId = insert.executeInsert();
            SQLiteStatement insertAttachment = db.compileStatement("insert into sending_attachments(sending_post_id, no, uri, "
                    + "file_name, width, height, file_key) values (?, ?, ?, ?, ?, ?, ?)");
            for (Object item : attachments) {
                AttachmentDraft attachment = (AttachmentDraft) item;
                // These are widened to long so that bind stores them as integers rather than as
                // text.
                bind(insertAttachment, sendingPostId, (long) attachment.attachmentNo, attachment.uri,
                        attachment.fileName == null ? "" : attachment.fileName, (long) attachment.width, (long) attachment.height,
                        attachment.fileKey);
                insertAttachment.executeInsert();
            }
            db.setTransactionSuccessful();
            return Pair.create(body, sendingPostId);
        } finally {
            db.endTransaction();
        }
    }

    /** Drops one attachment of a stored sending post. */
    public static void deleteSendingAttachment(int no, long sendingPostId) {
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL(
                "delete from sending_attachments where sending_post_id = ? and no = ?", new Object[]{sendingPostId, no});
    }

    /**
     * Makes sure the topic of a pushed post exists: a regular topic gets the pushed name, a missing
     * one is inserted (a DM topic tied to its sender, the pushing account).
     */
    public static void updateTopic(SQLiteDatabase db, PostData post) {
        ensureSpace(db, post.spaceKey);
        // DM topics skip the update; for an existing DM topic, the insert or ignore below leaves
        // the row unchanged.
        if (!post.dm) {
            // A null topicName keeps the stored name, and ifnull(space_key, ?) never replaces a
            // space that is already set.
            SQLiteStatement update = db.compileStatement("update topics set name = ifnull(?, name), space_key = ifnull(space_key, ?) where _id = ?");
            bind(update, post.topicName, post.spaceKey, post.topicId);
            if (update.executeUpdateDelete() > 0) {
                return;
            }
        }
        db.execSQL("insert or ignore into topics(_id, name, last_updated_at, space_key, dm_account_id) values (?, ifnull(?, ''), ?, ?, ?)",
                new Object[]{post.topicId, post.topicName, post.receivedAt, post.spaceKey, post.dm ? (Object) (long) post.accountId : null});
    }

    /**
     * Counts a pushed post on its topic: newer last update and one more unread post, once per post
     * (runs before the post row is inserted).
     */
    public static void updateLastPost(SQLiteDatabase db, PostData post) {
        // The not exists guard counts a post once. A first push raises unread_count from 2 to 3,
        // and a repeated push after the post row is stored leaves it at 3.
        db.execSQL("update topics set last_updated_at = max(last_updated_at, ?), unread_count = unread_count + 1"
                + " where _id = ? and not exists (select * from posts where _id = ?)",
                new Object[]{post.receivedAt, post.topicId, post.postId});
    }
}
