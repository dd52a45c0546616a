/*
 * Stores topic pages, post threads and sent posts from the server API in the local SQLite
 * database, and reads posts back as cursors. The fetch and send methods call the API, then write
 * the JSON inside one transaction through saveTopicPage or the PostStore and TopicDao helpers.
 * saveTopicPage updates the topic row, upserts the page's posts and then prunes stale stored posts
 * with deletePosts. It then rewrites collapsed accounts and marks mentions read, and cancels
 * notifications only after the commit. The three post queries return the same first 19 columns by
 * position, so callers can read any of them the same way. queryTimeline adds a sid column and also
 * lists my pending sending_posts rows.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import account.AccountDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.VelvitorApi;
import app.chat.model.Post;
import app.main.AppUtils;
import app.post.render.MessageFormatter;
import app.store.PostStore;
import androidx.core.app.NotificationManagerCompat;
import dao.TopicDao;
import app.util.CursorUtils;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEventBuilder;
import sql.SqlArgs;

public final class PostRepository {
public static final class SyncState {
    public long topicId;
    public long postId;
    public boolean isRead;
    public boolean isFailed;
}

public static final class PostMeta {
    public String fullName;
    public int accountId;
}

/**
 * Result of fetchTopicPage; isPartial is true only when the page was requested from the read
 * position rather than as the whole topic.
 */
public static final class TopicPageResult {
    public TopicPage page;
    public boolean isPartial;
}

public static final class TalkMark {
    public long talkId;
    public boolean isActive;
}

/**
 * Page summary built by saveTopicPage from the response and the values it stored.
 */
public static final class TopicPage {
    public long topicId;
    public String name;
    public String description;
    public boolean hasNext;
    /**
     * Read position used for unread counting; 0 when the response had no bookmark, and possibly
     * raised to the stored read_post_id.
     */
    public long bookmarkPostId;
    /**
     * Id of the first post in the response, or 0 when it had none; lastPostId follows the same
     * rule for the last post.
     */
    public long firstPostId;
    public boolean notify;
    public boolean isDirectMessage;
    public boolean isOnboarding;
    public long lastPostId;
    /**
     * Holds mention ids, not post ids, of the page's unread mentions.
     */
    public ArrayList mentionPostIds;
    /**
     * Counted only when saveTopicPage ran with a null fetchId; otherwise 0.
     */
    public int unreadCount;
    /**
     * Null when the response carried no mySpace, even if the topic has a stored space.
     */
    public String spaceKey;
    public boolean isArchived;
}

/**
 * Both bounds are exclusive and a null bound leaves that side open. Example: topicId 5, startId
 * 10, endId 20 and posts with ids 12 and 15 delete every post of topic 5 with 10 < _id < 20 except
 * 12 and 15. Throws JSONException when a post has no id.
 */
public static void deletePosts(SQLiteDatabase db, long topicId, Long startId, Long endId, List<JSONObject> posts) throws JSONException {
    StringBuilder query = new StringBuilder("delete from posts where topic_id = ?");
    ArrayList args = new ArrayList();
    args.add(Long.valueOf(topicId));
    if (startId != null) {
        query.append(" and ? < _id");
        args.add(startId);
    }
    if (endId != null) {
        query.append(" and _id < ?");
        args.add(endId);
    }
    // With no posts nothing is exempt, so every post of the topic inside the bounds is removed.
    if (!posts.isEmpty()) {
        query.append(" and _id not in(");
        // The placeholder count must equal the number of ids added to args below, in the same
        // order.
        CursorUtils.appendPlaceholders(query, posts.size());
        query.append(")");
        Iterator it = posts.iterator();
        while (it.hasNext()) {
            args.add(Long.valueOf(((JSONObject) it.next()).getLong("id")));
        }
    }
    db.execSQL(query.toString(), args.toArray());
}

/**
 * Same column layout as the stored half of queryTimeline, without sid. Both bounds are
 * inclusive.
 */
public static Cursor queryPostsInRange(long topicId, long fromPostId, long toPostId) {
    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
    // My account id fills the like-check placeholder, which comes before the topic and range
    // placeholders in the text, so the argument order must stay. Column 8 is true when updated_at
    // exceeds created_at by more than 30000. Column 16 is the highest ancestor from post_replies,
    // or -1 for a post that is not a reply.
    return db.rawQuery("select p._id as _id, p.contents_title, p.contents_text, exists (select * from post_contents_fields f where f.post_id = p._id), a._id as account_id, a.full_name, a.image_url, exists (select * from post_attachments att where att.post_id = p._id), (p.updated_at - p.created_at) > 30000, p.notification, p.created_at, exists(select * from post_contents_collapsed_topic_accounts cl where cl.topic_id = p.topic_id and cl.account_id = p.account_id), ifnull(l.c, 0), ifnull(twl, 0) > 0, ifnull(iml, 0) > 0, exists (select * from post_likes l2 where l2.post_id = p._id and l2.account_id = ?) , ifnull((select max(ancestor) from post_replies r where r.descendant = p._id), -1), exists (select * from talk_posts tk where tk.post_id = p._id), 0 as failed from posts p inner join accounts a on p.account_id = a._id left outer join (select post_id, count(post_id) c from post_likes group by post_id) l on p._id = l.post_id left outer join (select post_id, sum(case when l.twitter_html is not null then 1 else 0 end) twl, sum(case when content_type like 'image/%' then 1 when image_url like 'https://media.giphy.com/%' then 1 else 0 end) iml from post_links pl inner join links l on l.url = pl.url group by post_id) tw on p._id = tw.post_id where p.topic_id = ? and ? <= p._id and p._id <= ?", new String[]{Integer.toString(AccountStore.getMyAccountId()), Long.toString(topicId), Long.toString(fromPostId), Long.toString(toPostId)});
}

/**
 * Returns null when no row matches, which includes a post whose topic or account row is missing,
 * because both are inner joins.
 */
public static Post getPost(long postId) {
    Post post = null;
    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
    // For a direct-message topic the name column is the other account's full name and the dm
    // column is its id; for other topics the dm column is -1. Column 10 is true unless the topic's
    // space has my role as GUEST.
    Cursor c = db.rawQuery("select p.created_at, p.updated_at, a._id, a.name, a.full_name, a.image_url, t._id, case when t.dm_account_id is null then t.name else a2.full_name end, p.auto_saved_reply_message, case when t.dm_account_id is null then -1 else t.dm_account_id end, not exists(select * from spaces s where s.key = t.space_key and s.my_role = 'GUEST'), t.archived, p.contents_title, p.contents_text from posts p inner join topics t on p.topic_id = t._id inner join accounts a on p.account_id = a._id left outer join accounts a2 on t.dm_account_id = a2._id where p._id = ?", new String[]{Long.toString(postId)});
    if (c.moveToFirst()) {
        post = new Post();
        post.id = postId;
        post.createdAt = c.getLong(0);
        post.updatedAt = c.getLong(1);
        post.accountId = c.getInt(2);
        post.accountName = c.getString(3);
        post.fullName = c.getString(4);
        post.imageUrl = c.getString(5);
        post.topicId = c.getLong(6);
        post.topicName = c.getString(7);
        post.autoSavedReplyMessage = c.getString(8);
        post.dmAccountId = c.getInt(9);
        post.isMine = post.accountId == AccountStore.getMyAccountId();
        // Someone else's post is editable only when its account name ends with "+" and my role in
        // the topic's space is not GUEST.
        post.isEditable = post.isMine || (post.accountName.endsWith("+") && CursorUtils.getBoolean(c, 10));
        post.readOnly = CursorUtils.getBoolean(c, 11);
        post.title = MessageFormatter.toSpannable(c.getString(12), MessageFormatter.linkEmojiSource);
        post.text = MessageFormatter.toSpannable(c.getString(13), MessageFormatter.fullSource);
    }
    // The cursor is closed here because only the built Post leaves the method.
    c.close();
    return post;
}

public static Cursor queryTimeline(long topicId) {
    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
    String s = Integer.toString(AccountStore.getMyAccountId());
    String t = Long.toString(topicId);
    // Stored rows get sid 0 and pending rows get their own _id as sid, so ordering by sid then _id
    // lists every stored post first in id order, then pending sends in queue order. Stored posts
    // start at list_oldest_post_id, so when that is null, as saveTopicPage sets it for an empty
    // page, the comparison is never true and no stored posts appear. In pending rows the
    // notification slot holds failed-or-failed-attachments and column 16 is a flag, not an
    // ancestor id. The arguments bind the account, the topic, the account again and the topic
    // again.
    return db.rawQuery("select p._id as _id, p.contents_title, p.contents_text, exists (select * from post_contents_fields f where f.post_id = p._id), a._id as account_id, a.full_name, a.image_url, exists (select * from post_attachments att where att.post_id = p._id), (p.updated_at - p.created_at) > 30000, p.notification, p.created_at, exists(select * from post_contents_collapsed_topic_accounts cl where cl.topic_id = p.topic_id and cl.account_id = p.account_id), ifnull(l.c, 0), ifnull(twl, 0) > 0, ifnull(iml, 0) > 0, exists (select * from post_likes l2 where l2.post_id = p._id and l2.account_id = ?) , ifnull((select max(ancestor) from post_replies r where r.descendant = p._id), -1), exists (select * from talk_posts tk where tk.post_id = p._id), 0 as failed, 0 as sid from posts p inner join accounts a on p.account_id = a._id left outer join (select post_id, count(post_id) c from post_likes group by post_id) l on p._id = l.post_id left outer join (select post_id, sum(case when l.twitter_html is not null then 1 else 0 end) twl, sum(case when content_type like 'image/%' then 1 when image_url like 'https://media.giphy.com/%' then 1 else 0 end) iml from post_links pl inner join links l on l.url = pl.url group by post_id) tw on p._id = tw.post_id inner join topics t on p.topic_id = t._id where p.topic_id = ?" + " and p._id >= t.list_oldest_post_id" + " union all " + "select sp._id as _id, sp.message, null, 0, a._id as account_id, a.full_name, a.image_url, ifnull(sa.has_attachments, 0) > 0, 0, failed + ifnull(sa.failed_attachments, 0) > 0, 0, 0, 0, 0, 0, 0, replied_post_id > -1, has_talks, failed, sp._id as sid from sending_posts sp inner join accounts a left outer join (select sending_post_id, count(*) as has_attachments, sum(failed) as failed_attachments from sending_attachments group by sending_post_id) sa on sa.sending_post_id = sp._id where a._id = ? and sp.topic_id = ? order by sid, _id", new String[]{s, t, s, t});
}

/**
 * Column 17 is fixed at 1 because every row belongs to the talk.
 */
public static Cursor queryTalkPosts(long talkId) {
    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
    // Column 18, the failed flag, is 0 for every row. Rows come from any topic and are ordered by
    // post id.
    return db.rawQuery("select p._id as _id, p.contents_title, p.contents_text, exists (select * from post_contents_fields f where f.post_id = p._id), a._id as account_id, a.full_name, a.image_url, exists (select * from post_attachments att where att.post_id = p._id), (p.updated_at - p.created_at) > 30000, p.notification, p.created_at, exists(select * from post_contents_collapsed_topic_accounts cl where cl.topic_id = p.topic_id and cl.account_id = p.account_id), ifnull(l.c, 0), ifnull(twl, 0) > 0, ifnull(iml, 0) > 0, exists (select * from post_likes l2 where l2.post_id = p._id and l2.account_id = ?) , ifnull((select max(ancestor) from post_replies r where r.descendant = p._id), -1), 1 , 0 from posts p inner join accounts a on p.account_id = a._id left outer join (select post_id, count(post_id) c from post_likes group by post_id) l on p._id = l.post_id left outer join (select post_id, sum(case when l.twitter_html is not null then 1 else 0 end) twl, sum(case when content_type like 'image/%' then 1 when image_url like 'https://media.giphy.com/%' then 1 else 0 end) iml from post_links pl inner join links l on l.url = pl.url group by post_id) tw on p._id = tw.post_id where exists (select * from talk_posts tp where tp.talk_id = ? and tp.post_id = p._id) order by p._id", new String[]{Integer.toString(AccountStore.getMyAccountId()), Long.toString(talkId)});
}

public static HashSet getTalkIds(long postId) {
    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
    // The post's talk ids as a set.
    return CursorUtils.queryLongSet(db, "select talk_id from talk_posts where post_id = ? order by talk_id", new String[]{Long.toString(postId)});
}

/**
 * Returns the mention id only when the post has a mention whose readAt is null; otherwise -1.
 * Example: mention {id 7, readAt null} gives 7, and a set readAt gives -1.
 */
public static long getMentionId(JSONObject post) throws JSONException {
    if (!post.isNull("mention")) {
        JSONObject mention = post.getJSONObject("mention");
        if (mention.isNull("readAt")) {
            return mention.getLong("id");
        }
    }
    return -1;
}

/**
 * Returns -1 both on an unchanged ETag response, before any write, and when the thread's post has
 * no unread mention, so callers cannot tell these apart.
 */
public static long fetchPostThread(long topicId, long postId) throws JSONException {
    VelvitorApi.ApiResult api = VelvitorApi.getWithEtag(new StringBuilder("/api/v1/topics/").append(topicId).append("/posts/").append(postId).toString());
    if (api.isNotModified()) {
        return -1;
    }
    JSONObject jBody = api.getBody();
    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
        TopicDao.saveTopicResponse(db, jBody);
        JSONArray arr = jBody.getJSONArray("replies");
        int n = arr.length();
        // One extra slot so the thread's own post is saved after all its replies.
        JSONObject[] posts = new JSONObject[n + 1];
        for (int i = 0; i < n; i++) {
            posts[i] = arr.getJSONObject(i);
        }
        posts[n] = jBody.getJSONObject("post");
        PostStore.savePosts(db, Arrays.asList(posts), false);
        db.setTransactionSuccessful();
        // The transaction is already marked successful here, so the saved data commits even if
        // reading the mention throws.
        return getMentionId(jBody.getJSONObject("post"));
    } finally {
        db.endTransaction();
    }
}

public static TopicPageResult fetchTopicPage(long topicId, long count, long readToId, long now) throws JSONException {
    JSONObject jBody;
    boolean isPartial;
    // A count of 20 or less, or 100 or more, loads the whole topic with an ETag and returns null
    // when it is unchanged. Counts from 21 to 99 request posts from readToId - 1 onward. Example:
    // count 50 and readToId 300 request from 299 and mark the result partial.
    if (20 >= count || count >= 100) {
        VelvitorApi.ApiResult api = VelvitorApi.getWithEtag("/api/v1/topics/" + topicId);
        if (api.isNotModified()) {
            return null;
        }
        jBody = api.getBody();
        isPartial = false;
    } else {
        jBody = VelvitorApi.getTopicPosts(topicId, readToId - 1, true);
        isPartial = true;
    }
    TopicPageResult result = new TopicPageResult();
    result.isPartial = isPartial;
    // With a null fetchId the page is saved as the topic's newest list, so stored posts above its
    // first id that the response lacks are deleted.
    result.page = saveTopicPage(now, null, jBody);
    return result;
}

/**
 * Any failure of the request or of the analytics event marks the queued row failed, notifies and
 * rethrows. On success the stored topic and post replace the queued row and its attachments in one
 * transaction. As a result, queryTimeline readers see either the pending row or the stored post,
 * never both and never neither.
 */
public static void sendPost(long topicId, JSONObject json, long sendingPostId, boolean isDm) throws JSONException {
    JSONObject resBody;
    JSONObject post;
    JSONObject topic;
    String sid = Long.toString(sendingPostId);
    try {
        resBody = VelvitorApi.requestJson("POST", "/api/v1/topics/" + topicId, json, VelvitorApi.jsonParser);
        VelvitorApp.instance.analytics.getClass();
        AppEventBuilder.buildMessagePosted(resBody, isDm);
    } catch (Exception e) {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        db.execSQL("update sending_posts set failed = 1 where _id = ?", new String[]{sid});
        // The open timeline reloads from the database, so the post shows as failed with its retry.
        AppUtils.notifySendingPostsChanged(topicId, true);
        throw e;
    }
    post = resBody.getJSONObject("post");
    topic = resBody.getJSONObject("topic");
    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
        TopicDao.saveTopics(db, Collections.singleton(topic));
        PostStore.savePosts(db, Collections.singletonList(post), false);
        db.execSQL("delete from sending_posts where _id = ?", new String[]{sid});
        db.execSQL("delete from sending_attachments where sending_post_id = ?", new String[]{sid});
        db.setTransactionSuccessful();
    } finally {
        db.endTransaction();
    }
}

/**
 * A null fetchId saves the page as the topic's latest list. A non-null fetchId saves an older page
 * whose pruning stops below fetchId and which keeps the server bookmark as the read position.
 * Everything database-related runs in one transaction, and notifications are cancelled after it
 * ends.
 */
public static TopicPage saveTopicPage(long now, Long fetchId, JSONObject reqBody) throws JSONException {
    JSONObject jTopic;
    long topicId;
    boolean isArchived = false;
    boolean hasNext;
    long bookmarkPostId;
    boolean isOnboarding;
    boolean isDm;
    List posts;
    long firstPostId;
    long lastPostId;
    boolean hasUnread;
    String myTopicKind = null;
    Long topicGroupId = null, exTopicGroupId = null;
    ArrayList allTopicGroupIds = new ArrayList();
    JSONArray collapsedAccountIds;
    String spaceKeyParam;
    SQLiteDatabase db;

    jTopic = reqBody.getJSONObject("topic");
    topicId = jTopic.getLong("id");
    // Archived only when the key is present and true.
    if (jTopic.has("isArchived") && jTopic.getBoolean("isArchived")) {
        isArchived = true;
    }
    hasNext = reqBody.getBoolean("hasNext");
    bookmarkPostId = !reqBody.isNull("bookmark") ? reqBody.getJSONObject("bookmark").getLong("postId") : 0;
    isOnboarding = !reqBody.isNull("onboarding");
    isDm = jTopic.getBoolean("isDirectMessage");
    posts = VelvitorApi.toJsonObjectList(reqBody.getJSONArray("posts"));

    boolean hasPosts = !posts.isEmpty();
    firstPostId = hasPosts ? ((JSONObject) posts.get(0)).getLong("id") : 0;
    lastPostId = hasPosts ? ((JSONObject) posts.get(posts.size() - 1)).getLong("id") : 0;
    // Decided before the bookmark can be raised to the stored read position; with no posts
    // lastPostId is 0, so this is false.
    hasUnread = lastPostId > bookmarkPostId;

    // Group ids are kept as strings so they can bind to the IN query below.
    if (!reqBody.isNull("myTopic")) {
        JSONObject myTopic = reqBody.getJSONObject("myTopic");
        myTopicKind = myTopic.getString("kind");
        if (!myTopic.isNull("topicGroupId")) {
            topicGroupId = myTopic.getLong("topicGroupId");
            allTopicGroupIds.add(Long.toString(topicGroupId));
        }
        if (!myTopic.isNull("exTopicGroupId")) {
            exTopicGroupId = myTopic.getLong("exTopicGroupId");
            allTopicGroupIds.add(Long.toString(exTopicGroupId));
        }
    }

    ArrayList mentionPostIds = new ArrayList();
    ArrayList readMentionPostIds = new ArrayList();
    // The two lists grow together: each unread mention adds its mention id to one and its post id
    // to the other.
    for (Iterator i = posts.iterator(); i.hasNext();) {
        JSONObject post = (JSONObject) i.next();
        long postId = post.getLong("id");
        long mentionId = getMentionId(post);
        if (mentionId > -1) {
            mentionPostIds.add(Long.valueOf(mentionId));
            readMentionPostIds.add(Long.valueOf(postId));
        }
    }

    // A missing postContentsSettings leaves the stored collapsed accounts unchanged, while a
    // present but empty array clears them.
    if (reqBody.has("postContentsSettings")) {
        collapsedAccountIds = reqBody.getJSONObject("postContentsSettings")
                .getJSONArray("collapsedAccountIds");
    } else {
        collapsedAccountIds = null;
    }

    boolean cancelGroupNotification = false;
    db = VelvitorApp.instance.dbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
        TopicDao.saveTopics(db, Collections.singletonList(jTopic));

        // Without mySpace the topic keeps its stored space.
        JSONObject mySpace = reqBody.optJSONObject("mySpace");
        spaceKeyParam = null;
        if (mySpace != null) {
            TopicDao.saveSpace(db, mySpace);
            spaceKeyParam = TopicDao.getSpaceKey(mySpace);
        }

        // Group ids with no topic_groups row are nulled, so the topic never points at a missing
        // group. A null id becomes the string "null", is never found and stays null.
        if (!allTopicGroupIds.isEmpty()) {
            StringBuilder sb = new StringBuilder(
                    "select _id from topic_groups where _id in (");
            CursorUtils.appendPlaceholders(sb, allTopicGroupIds.size());
            sb.append(")");
            Set existingTopicGroups =
                    CursorUtils.queryStringSet(db,
                            sb.toString(), (String[]) allTopicGroupIds.toArray(new String[0]));
            // The set holds the ids as strings, so the Long ids are compared as strings.
            if (!existingTopicGroups.contains(String.valueOf(topicGroupId))) {
                topicGroupId = null;
            }
            if (!existingTopicGroups.contains(String.valueOf(exTopicGroupId))) {
                exTopicGroupId = null;
            }
        }

        // The shared prefix ends with a comma; each branch below appends the remaining columns and
        // the where clause.
        StringBuilder sql = new StringBuilder(
                "update topics set space_key = ifnull(?, space_key), is_onboarding = ?, my_topic_kind = ?, "
                        + "topic_group_id = ?, ex_topic_group_id = ?, "
        );
        // The values follow the placeholder order; SqlArgs.append adds the rest in the order of
        // the appended text.
        Object[] args = {spaceKeyParam, isOnboarding, myTopicKind, topicGroupId, exTopicGroupId};

        if (posts.isEmpty()) {
            // For an empty latest page the list start is cleared and the read position becomes the
            // bookmark, which is 0 when there is none.
            if (fetchId == null) {
                sql.append("read_post_id = ?, list_oldest_post_id = null, list_has_older = 0 where"
                        + " _id = ?");
            } else {
                sql.append(
                    "read_post_id = ?, list_has_older = 0 where _id = ?"
                );
            }
            args = SqlArgs.append(args, bookmarkPostId, topicId);
            db.execSQL(sql.toString(), args);
        } else {
            // Posts are written before the topic update and before pruning, so deletePosts can
            // exempt them by id.
            PostStore.upsertPosts(db, posts, false, false, now);
            if (fetchId == null) {
                // Keep the stored read position when it is ahead of the bookmark
                Cursor c = db.rawQuery(
                        "select read_post_id from topics where _id = ? and read_post_id > ?",
                        new String[] {Long.toString(topicId), Long.toString(bookmarkPostId)});
                if (c.moveToFirst()) {
                    bookmarkPostId = c.getLong(0);
                }
                c.close();

                sql.append("unread_count = 0, ");

                // The latest page marks everything read: read_post_id becomes the last post and
                // unread_count 0. Only the returned bookmark keeps the earlier position. Example:
                // stored read 120, bookmark 100 and posts 90 to 150 store read_post_id 150 and
                // return bookmark 120.
                args = SqlArgs.append(
                        args, lastPostId, firstPostId, hasNext, topicId);
            } else {
                // An older page keeps the bookmark as read_post_id and leaves unread_count alone.
                args = SqlArgs.append(
                        args, bookmarkPostId, firstPostId, hasNext, topicId);
            }

            sql.append("read_post_id = ?, list_oldest_post_id = ?, list_has_older = ? where _id = ?");
            db.execSQL(sql.toString(), args);
        }

        // With no posts firstPostId is 0, so every post of the topic below fetchId, or all of them
        // when fetchId is null, is deleted.
        deletePosts(db, topicId, firstPostId, fetchId, posts);
        if (!mentionPostIds.isEmpty()) {
            // Takes the mention ids, not the post ids.
            AccountDao.markMentionsRead(db, mentionPostIds);
        }

        if (collapsedAccountIds != null) {
            // Old rows are deleted first so the inserts below fully replace the topic's list.
            db.execSQL("delete from post_contents_collapsed_topic_accounts where topic_id = ?", new Object[] {topicId});

            int len = collapsedAccountIds.length();
            if (len != 0) {
                SQLiteStatement stmt = db.compileStatement("insert into post_contents_collapsed_topic_accounts(topic_id, account_id) values(?, ?)");
                for (int i = 0; i < len; i++) {
                    int accountId = collapsedAccountIds.getInt(i);
                    stmt.bindLong(1, topicId);
                    stmt.bindLong(2, accountId);
                    stmt.executeInsert();
                }
            }
        }

        if (hasUnread) {
            // Gives 1 when no stored post still has an unread notification, which allows
            // cancelling the grouped notification.
            int param = CursorUtils.queryInt(db, "select not exists (select * from posts where notification = 'unread')", null);
            cancelGroupNotification = param == 1;
        }

        db.setTransactionSuccessful();
    } finally {
        db.endTransaction();
    }

    // Runs after the transaction so notifications change only once the data is committed.
    AppUtils.cancelPostNotifications(readMentionPostIds);

    if (hasUnread) {
        if (isDm) {
            // The direct-message notification uses the tag "topic" with the topic id cast to int.
            NotificationManagerCompat.from(VelvitorApp.instance).cancel("topic", (int) topicId);
        }
        if (cancelGroupNotification) {
            NotificationManagerCompat.from(VelvitorApp.instance).cancel("topics", 0);
        }
    }

    JSONObject dmAccount = null;
    if (isDm) {
        dmAccount = DirectMessageStore.getDirectMessageAccount(reqBody);
    }
    int unreadCount = 0;

    // Counts posts above the possibly raised bookmark. Example: bookmark 120 and posts 118, 121
    // and 125 give 2.
    if (fetchId == null) {
        for (Iterator i = posts.iterator(); i.hasNext();) {
            JSONObject p = (JSONObject) i.next();
            if (p.getLong("id") > bookmarkPostId) {
                unreadCount++;
            }
        }
    }

    TopicPage page = new TopicPage();
    page.topicId = topicId;
    // A direct-message topic is named after the other account, or null when that account is not
    // found.
    page.name = isDm ? (dmAccount == null ? null : dmAccount.getString("fullName")) : jTopic.getString("name");
    page.description = jTopic.has("description") ? jTopic.getString("description") : "";
    page.hasNext = hasNext;
    page.bookmarkPostId = bookmarkPostId;
    page.firstPostId = firstPostId;
    // Notification is on except for direct messages, onboarding topics and spaces where my role is
    // GUEST.
    page.notify = !isDm && !isOnboarding &&
            (reqBody.isNull("mySpace") ||
                    !"GUEST".equals(reqBody.getJSONObject("mySpace").getString("myRole")));
    page.isDirectMessage = isDm;
    page.isOnboarding = isOnboarding;
    page.lastPostId = lastPostId;
    page.mentionPostIds = mentionPostIds;
    page.unreadCount = unreadCount;
    page.spaceKey = spaceKeyParam;
    page.isArchived = isArchived;
    return page;
}
}
