/*
 * Writes batches of posts parsed from JSON into SQLite, along with their accounts, reply chains,
 * attachments, links, content fields, likes, talks and mentions. upsertPosts drives the write. It
 * saves accounts first, then queries which post ids already exist to choose between insert and
 * update for each post. Most dependent tables are then rewritten for the batch by deleting rows by
 * post id and inserting them again. Statements are compiled lazily, the first time a row needs
 * them. Both upsertPosts and insertPostIfAbsent pass message text to insertPostMessages, which
 * splits it into styled blocks.
 */
package app.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import androidx.collection.LongSparseArray;

import account.AccountDao;

import app.main.AppUtils;

import app.api.VelvitorApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.DirectMessageStore;
import app.db.AttachmentStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.post.render.MessageFormatter;

import app.chat.model.PostData;

import dao.TopicDao;

import app.util.CursorUtils;

public final class PostStore {

	/**
	 * Group 1 captures the status URL without any query string. The pattern is used with find, so
	 * it also matches inside a longer URL.
	 */
	public static final Pattern twitterStatusPattern = Pattern.compile("(https://twitter\\.com/\\w+/status/\\d+)(?:\\?.*?)?");

	/**
	 * Group 1 is the blockquote's inner HTML. The match is non-greedy, and '.' does not cross line
	 * breaks without DOTALL, so a blockquote spanning lines is not matched.
	 */
	public static final Pattern twitterBlockquotePattern = Pattern.compile(
		"<blockquote class=\"twitter-tweet\">(.+?)</blockquote>");

	/**
	 * JSONObject.isNull is true both for a missing key and for a JSON null, so either case binds
	 * SQL NULL. A null object does the same, which lets callers pass an absent "contents" object
	 * directly.
	 */
	public static void bindOptionalString(SQLiteStatement statement, int index, JSONObject object, String name)
		throws JSONException
	{
		if (object == null || object.isNull(name)) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, object.getString(name));
		}
	}

	/**
	 * Builds "delete from T where post_id in(?,...)" with one placeholder per id. The table name
	 * is concatenated rather than bound, so only the fixed names used in this file are passed.
	 */
	public static void deletePostRows(SQLiteDatabase db, String tableName, Collection<Long> postIds)
	{
		final int size = postIds.size();
		StringBuilder sb = new StringBuilder("delete from ");
		sb.append(tableName);
		sb.append(" where post_id in(");
		CursorUtils.appendPlaceholders(sb, size);
		db.execSQL(sb.append(")").toString(), postIds.toArray());
	}

	/**
	 * The caller's selection is spliced into the topic subquery, so selectionArgs must match its
	 * placeholders. Only unread posts in topics whose unread_count is 0 are changed.
	 */
	public static void markNotificationsRead(SQLiteDatabase db, String selection, Object[] selectionArgs)
	{
		db.execSQL(
			"update posts set notification = 'read' where notification = 'unread'" +
				" and topic_id in (select _id from topics where unread_count = 0 and " + selection + ")",
			selectionArgs);
	}

	/**
	 * Calls upsertPosts with markOld false, so accounts are saved, and lastRead -1, so any
	 * existing post's notification column is cleared.
	 */
	public static void savePosts(SQLiteDatabase db, List<JSONObject> posts, boolean update)
		throws JSONException
	{
		upsertPosts(db, posts, update, false, -1);
	}

	/**
	 * update selects the JSON shape. With update, the topic id is read from a nested "topic"
	 * object and a direct-message account is saved, while likes, talks and mention names are
	 * skipped. Without it, "topicId", "likes" and "talks" are required. markOld skips saving
	 * accounts.
	 */
	public static void upsertPosts(SQLiteDatabase db, List<JSONObject> posts, boolean update, boolean markOld,
		long lastRead)
		throws JSONException
	{
		// Accounts are written before any post row. In the non-update shape, each liker's account
		// is included as well.
		if (!markOld) {
			ArrayList<JSONObject> accounts = new ArrayList<>();
			for (JSONObject post : posts) {
				accounts.add(post.getJSONObject("account"));
				if (update) {
					JSONObject account = DirectMessageStore.getDirectMessageAccount(post);
					if (account != null) {
						accounts.add(account);
					}
				} else {
					accounts.addAll(VelvitorApi.toAccountList(post.getJSONArray("likes")));
				}
			}
			AccountDao.saveAccounts(db, accounts);
		}

		// The second column is true when notification is null. Ids missing from the result have no
		// row yet, and those posts are inserted below.
		StringBuilder postsQuery = new StringBuilder("select _id, notification is null from posts where _id in(");
		CursorUtils.appendPlaceholders(postsQuery, posts.size());
		postsQuery.append(")");
		final int queryCount = posts.size();
		String[] postIdArgs = new String[queryCount];
		for (int i = 0; i < queryCount; i++) {
			postIdArgs[i] = posts.get(i).getString("id");
		}
		Cursor cursor = db.rawQuery(postsQuery.toString(), postIdArgs);
		LongSparseArray<Boolean> isNewPost = new LongSparseArray<Boolean>();
		while (cursor.moveToNext()) {
			isNewPost.put(cursor.getLong(0), CursorUtils.getBoolean(cursor, 1));
		}
		cursor.close();

		SQLiteStatement insertNotNotified = db.compileStatement(
			"insert into posts(_id, topic_id, account_id, message, contents_title, contents_text, created_at," +
				" updated_at) values(?,?,?,?,?,?,?,?)");
		SQLiteStatement updateReadState = db.compileStatement(
			"update posts set message = ?, contents_title = ?, contents_text = ?, created_at = ?, updated_at = ?," +
				" notification = ? where _id = ?");
		ArrayList<Long> activePostIds = new ArrayList<Long>();
		Map<Long, JSONArray> likes = update ? null : new HashMap<Long, JSONArray>();
		ArrayList<Pair<Long, JSONObject>> postContents = new ArrayList<>();
		ArrayList<Pair<Long, String>> postMessages = new ArrayList<>();
		ArrayList<Pair<Long, JSONArray>> postMentions = new ArrayList<>();
		SQLiteStatement insertReply = null, updateReplyAncestor = null, updateReplyDescendant = null;
		for (JSONObject json : posts) {
			final long postId = json.getLong("id");
			final int accountId = json.getJSONObject("account").getInt("id");
			final String message = json.getString("message");
			final JSONObject contents = json.isNull("contents") ? null : json.getJSONObject("contents");
			final long createdAt = AppUtils.parseRfc3339(json.getString("createdAt"));
			final long updatedAt = AppUtils.parseRfc3339(json.getString("updatedAt"));

			// A null result means the post has no row. Otherwise the value is the "notification is
			// null" flag, not newness.
			Boolean isNew = isNewPost.get(postId, null);
			// New rows bind no notification column. Only the update branch below sets it.
			if (isNew == null) {
				final long topicId = update ?
					json.getJSONObject("topic").getLong("id") : json.getLong("topicId");
				insertNotNotified.bindLong(1, postId);
				insertNotNotified.bindLong(2, topicId);
				insertNotNotified.bindLong(3, accountId);
				insertNotNotified.bindString(4, message);
				bindOptionalString(insertNotNotified, 5, contents, "title");
				bindOptionalString(insertNotNotified, 6, contents, "text");
				insertNotNotified.bindLong(7, createdAt);
				insertNotNotified.bindLong(8, updatedAt);
				insertNotNotified.executeInsert();
			} else {
				updateReadState.bindString(1, message);
				bindOptionalString(updateReadState, 2, contents, "title");
				bindOptionalString(updateReadState, 3, contents, "text");
				updateReadState.bindLong(4, createdAt);
				updateReadState.bindLong(5, updatedAt);
				// With -1 the notification column is cleared. A newer post than lastRead is set
				// back to unread; an older one stays without a notification, or is marked read.
				if (lastRead == -1) {
					updateReadState.bindNull(6);
				} else if (postId > lastRead) {
					updateReadState.bindString(6, "unread");
				} else if (isNew) {
					updateReadState.bindNull(6);
				} else {
					updateReadState.bindString(6, "read");
				}
				updateReadState.bindLong(7, postId);
				updateReadState.executeUpdateDelete();
			}
			// Every post in the batch, whether inserted or updated, is collected here. These ids
			// drive each later delete-and-reinsert.
			activePostIds.add(postId);
			postMessages.add(Pair.create(postId, message));
			if (!update) {
				likes.put(postId, json.getJSONArray("likes"));
			}
			if (contents != null) {
				postContents.add(Pair.create(postId, contents));
			}

			// Only posts with at least one mention are queued for post_mention_names.
			if (json.has("mentions")) {
				final JSONArray mentions = json.getJSONArray("mentions");
				if (mentions.length() > 0) {
					postMentions.add(Pair.create(postId, mentions));
				}
			}
			// post_replies is kept as a closure of reply pairs. Example: B replies to A and is
			// stored as (B, A). When C replies to B, the code adds (C, B), then every stored
			// descendant of C paired with B, then C paired with each ancestor of B, giving (C, A).
			// Insert or ignore skips pairs the table rejects, so saving the same post again does
			// not fail.
			if (!json.isNull("replyTo")) {
				final long replyTo = json.getLong("replyTo");
				// The three reply statements are compiled together the first time any post in the
				// batch has a replyTo.
				if (insertReply == null) {
					insertReply = db.compileStatement("insert or ignore into post_replies(descendant, ancestor)" +
						" values(?, ?)");
					updateReplyAncestor = db.compileStatement("insert or ignore into post_replies(descendant, ancestor)" +
						" select descendant, ? from post_replies where ancestor = ?");
					updateReplyDescendant = db.compileStatement("insert or ignore into post_replies(descendant, ancestor)" +
						" select ?, ancestor from post_replies where descendant = ?");
				}
				insertReply.bindLong(1, postId);
				insertReply.bindLong(2, replyTo);
				insertReply.executeInsert();
				updateReplyAncestor.bindLong(1, replyTo);
				updateReplyAncestor.bindLong(2, postId);
				updateReplyAncestor.executeInsert();
				updateReplyDescendant.bindLong(1, postId);
				updateReplyDescendant.bindLong(2, replyTo);
				updateReplyDescendant.executeInsert();
			}
		}

		// urls starts as every attachment URL already stored for the batch. Each URL found again
		// in the JSON is removed from it, and the URLs left at the end are deleted.
		Pattern imagePattern = AttachmentStore.IMAGE_EXTENSION_PATTERN;
		final int postCount = activePostIds.size();
		StringBuilder attachmentsQuery = new StringBuilder("select url from post_attachments where post_id in(");
		CursorUtils.appendPlaceholders(attachmentsQuery, postCount);
		String attachmentsSelection = attachmentsQuery.append(")").toString();
		String[] attachmentsSelectionArgs = new String[activePostIds.size()];
		for (int i = 0; i < activePostIds.size(); ++i) {
			attachmentsSelectionArgs[i] = activePostIds.get(i).toString();
		}
		HashSet<String> urls = CursorUtils.queryStringSet(db, attachmentsSelection, attachmentsSelectionArgs);

		SQLiteStatement insertAttachment = null;
		SQLiteStatement insertAttachmentThumb = null;
		for (JSONObject json : posts) {
			final long postId = json.getLong("id");
			JSONArray attachmentList = json.getJSONArray("attachments");
			int attachmentCount = attachmentList.length();
			for (int i = 0; i < attachmentCount; i++) {
				final JSONObject postAttachment = attachmentList.getJSONObject(i);
				JSONObject attachment = postAttachment.getJSONObject("attachment");
				String url = postAttachment.getString("apiUrl");
				// An attachment whose URL is already stored is skipped entirely, including its
				// thumbnails.
				if (urls.contains(url)) {
					urls.remove(url);
					continue;
				}
				final String contentType = attachment.getString("contentType");
				if (insertAttachment == null) {
					insertAttachment = db.compileStatement(
						"insert or ignore into post_attachments(post_id, no, file_name, url, content_type," +
							" is_image, size) values(?, ?, ?, ?, ?, ?, ?)");
				}
				final String fileName = attachment.getString("fileName");
				insertAttachment.bindLong(1, postId);
				// no is the 1-based position in the JSON array, counting skipped attachments, so
				// positions stay stable. Thumbnails reuse this value.
				insertAttachment.bindLong(2, i + 1);
				insertAttachment.bindString(3, fileName);
				insertAttachment.bindString(4, url);
				insertAttachment.bindString(5, contentType);
				if (contentType.startsWith("image/")) {
					insertAttachment.bindLong(6, 1);
				} else if (("application/octet-stream".equals(contentType) &&
						imagePattern.matcher(fileName).find()) ||
					("text/plain".equals(contentType) && fileName.toLowerCase().endsWith(".svg")))
				{
					// is_image left undecided
					insertAttachment.bindNull(6);
				} else {
					insertAttachment.bindLong(6, 0);
				}
				insertAttachment.bindLong(7, attachment.getLong("fileSize"));
				insertAttachment.executeInsert();

				// Thumbnails are keyed by the same post_id and attachment no as the row just
				// inserted.
				if (postAttachment.has("thumbnails")) {
					JSONArray thumbnails = postAttachment.getJSONArray("thumbnails");
					int size = thumbnails.length();
					for (int j = 0; j < size; j++) {
						JSONObject json2 = thumbnails.getJSONObject(j);
						if (insertAttachmentThumb == null) {
							insertAttachmentThumb = db.compileStatement(
								"insert or ignore into post_attachment_thumbnails(post_id, no, type, width," +
									" height) values(?, ?, ?, ?, ?)");
						}
						insertAttachmentThumb.bindLong(1, postId);
						insertAttachmentThumb.bindLong(2, i + 1);
						insertAttachmentThumb.bindString(3, json2.getString("type"));
						insertAttachmentThumb.bindLong(4, json2.getLong("width"));
						insertAttachmentThumb.bindLong(5, json2.getLong("height"));
						insertAttachmentThumb.executeInsert();
					}
				}
			}
		}
		// Leftover URLs belong to attachments no longer present on these posts. Their rows are
		// deleted by URL, not by post id.
		if (!urls.isEmpty()) {
			StringBuilder deleteQuery = new StringBuilder("delete from post_attachments where url in(");
			CursorUtils.appendPlaceholders(deleteQuery, urls.size());
			String deleteSelection = deleteQuery.append(")").toString();
			CursorUtils.queryStringSet(db, deleteSelection, urls.toArray(new String[urls.size()]));
		}
		// Message blocks are replaced for every post in the batch, including updated ones.
		insertPostMessages(db, activePostIds, postMessages);

		// post_links is cleared for the batch, but the links table is shared and keyed by URL
		// through insert or replace. urls is reused as the set of link URLs seen in this batch, so
		// each one is written only once.
		deletePostRows(db, "post_links", activePostIds);
		urls = new HashSet<>();
		SQLiteStatement insertLink = null;
		for (JSONObject json : posts) {
			JSONArray links = json.getJSONArray("links");
			int size = links.length();
			for (int i = 0; i < size; i++) {
				if (insertLink == null) {
					insertLink = db.compileStatement(
						"insert or replace into links(url, content_type, title, description, image_url,  twitter_html," +
							" embed) values(?, ?, ?, ?, ?, ?, ?)");
				}
				final JSONObject link = links.getJSONObject(i);
				final String url = link.getString("url");
				if (urls.contains(url)) {
					continue;
				}
				urls.add(url);
				final String contentType = link.getString("contentType");
				insertLink.bindString(1, url);
				insertLink.bindString(2, contentType);
				bindOptionalString(insertLink, 3, link, "title");
				bindOptionalString(insertLink, 4, link, "description");
				bindOptionalString(insertLink, 5, link, "imageUrl");
				// For a Twitter status, twitter_html is taken from the embed's blockquote when
				// present. Otherwise it is built from the description without its first and last
				// characters, wrapped in p tags, followed by an em dash and the title without its
				// last 11 characters.
				if (twitterStatusPattern.matcher(url).find()) {
					String twitterEmbed = null;
					if (!link.isNull("embed") && !link.getJSONObject("embed").isNull("html")) {
						Matcher matcher = twitterBlockquotePattern.matcher(
							link.getJSONObject("embed").getString("html"));
						if (matcher.find()) {
							twitterEmbed = matcher.group(1);
						}
					}
					if (twitterEmbed == null) {
						String description = link.getString("description");
						String title = link.getString("title");
						twitterEmbed = "<p>" + description.substring(1, description.length() - 1) + "</p>&mdash; " +
							title.substring(0, title.length() - 11);
					}
					insertLink.bindString(6, twitterEmbed);
					// The full embed JSON is stored only for Twitter links. Other links get NULL
					// in both columns.
					if (link.isNull("embed")) {
						insertLink.bindNull(7);
					} else {
						insertLink.bindString(7, link.getJSONObject("embed").toString());
					}
				} else {
					insertLink.bindNull(6);
					insertLink.bindNull(7);
				}
				insertLink.executeInsert();
			}
		}
		// Runs only when the batch has at least one link. Every link occurrence gets a row,
		// including URLs repeated across posts, with no counting from 0.
		if (!urls.isEmpty()) {
			SQLiteStatement insertContentLink = db.compileStatement(
				"insert into post_links(post_id, no, url) values (?, ?, ?)");
			for (JSONObject json : posts) {
				final long postId = json.getLong("id");
				JSONArray links = json.getJSONArray("links");
				final int count = links.length();
				for (int i = 0; i < count; i++) {
					String link = links.getJSONObject(i).getString("url");
					insertContentLink.bindLong(1, postId);
					insertContentLink.bindLong(2, i);
					insertContentLink.bindString(3, link);
					insertContentLink.executeInsert();
				}
			}
		}

		// Content rows are cleared first too, so a field changed or removed in an edit goes on re-save.
		deletePostRows(db, "post_contents_fields", activePostIds);
		deletePostRows(db, "post_content_notification_nulab_id", activePostIds);
		SQLiteStatement insertContents = null;
		SQLiteStatement insertNotifiedUser = null;
		// postContents holds only posts with non-null contents. Rows for all batch posts were
		// deleted just above, so a post whose contents became null loses its fields.
		for (Pair<Long, JSONObject> postContent : postContents) {
			JSONArray contents = postContent.second.getJSONArray("fields");
			final int fieldCount = contents.length();
			for (int i = 0; i < fieldCount; i++) {
				JSONObject field = contents.getJSONObject(i);
				if (insertContents == null) {
					insertContents = db.compileStatement(
						"insert or ignore into post_contents_fields(post_id, no, title, value) values(?, ?, ?, ?)");
				}
				insertContents.bindLong(1, postContent.first);
				insertContents.bindLong(2, i);
				insertContents.bindString(3, field.getString("title"));
				// A field's title is required, but its value may be missing or null.
				bindOptionalString(insertContents, 4, field, "value");
				insertContents.executeInsert();
			}

			// optJSONArray returns null when the key is missing or not an array, so the id list is
			// optional. Each id's position is stored as no.
			JSONArray notifiedUserIds = postContent.second.optJSONArray("notificationNulabIds");
			if (notifiedUserIds != null) {
				final int size = notifiedUserIds.length();
				if (insertNotifiedUser == null) {
					insertNotifiedUser = db.compileStatement(
						"insert or ignore into post_content_notification_nulab_id(post_id, nulab_id, no)" +
							" values(?, ?, ?)");
				}
				for (int i = 0; i < size; i++) {
					String userId = notifiedUserIds.getString(i);
					insertNotifiedUser.bindLong(1, postContent.first);
					insertNotifiedUser.bindString(2, userId);
					insertNotifiedUser.bindLong(3, i);
					insertNotifiedUser.executeInsert();
				}
			}
		}

		// Likes, talks, talk links and mention names are handled only in the non-update shape. The
		// likes map is non-null exactly here.
		if (!update) {
			// The keys of likes are the ids of every post in the batch, so all their likes are
			// replaced.
			deletePostRows(db, "post_likes", likes.keySet());
			SQLiteStatement insertLike = null;
			for (Map.Entry<Long, JSONArray> likeList : likes.entrySet()) {
				final long postId = likeList.getKey();
				final JSONArray likeListValue = likeList.getValue();
				final int likeCount = likeListValue.length();
				for (int i = 0; i < likeCount; i++) {
					if (insertLike == null) {
						insertLike = db.compileStatement("insert into post_likes(_id, post_id, account_id, comment)" +
							" values(?, ?, ?, ?)");
					}
					final JSONObject like = likeListValue.getJSONObject(i);
					final long likeId = like.getLong("id");
					final int accountId = like.getJSONObject("account").getInt("id");
					insertLike.bindLong(1, likeId);
					insertLike.bindLong(2, postId);
					insertLike.bindLong(3, accountId);
					if (like.isNull("comment")) {
						insertLike.bindNull(4);
					} else {
						insertLike.bindString(4, like.getString("comment"));
					}
					insertLike.executeInsert();
				}
			}

			// Talks are de-duplicated by id across the batch, keeping the first object seen.
			// talkIds holds the same ids as strings for the query arguments.
			HashMap<Long, JSONObject> talks = new HashMap<Long, JSONObject>();
			HashSet<String> talkIds = new HashSet<>();
			for (JSONObject post : posts) {
				JSONArray talkList = post.getJSONArray("talks");
				for (int i = 0, size = talkList.length(); i < size; i++) {
					final JSONObject talk = talkList.getJSONObject(i);
					final long talkId = talk.getLong("id");
					if (!talks.containsKey(talkId)) {
						talks.put(talkId, talk);
						talkIds.add(Long.toString(talkId));
					}
				}
			}
			if (!talks.isEmpty()) {
				StringBuilder talksQuery = new StringBuilder("select _id from talks where _id in (");
				CursorUtils.appendPlaceholders(talksQuery, talks.size());
				// The set of talk ids already in the talks table is passed to TopicDao.saveTalks
				// along with the talk objects.
				HashSet<Long> activeTalkIds = CursorUtils.queryLongSet(db,
					talksQuery.append(")").toString(),
					talkIds.toArray(new String[0]));
				TopicDao.saveTalks(db, talks.values(), activeTalkIds);
			}
			// Talk links are rewritten for the batch with a plain insert, one row per talk listed
			// on each post.
			deletePostRows(db, "talk_posts", activePostIds);
			SQLiteStatement insertTalkPost = null;
			for (JSONObject json : posts) {
				long postId = json.getLong("id");
				JSONArray talksList = json.getJSONArray("talks");
				int size = talksList.length();
				for (int i = 0; i < size; i++) {
					JSONObject talk = talksList.getJSONObject(i);
					final long talkId = talk.getLong("id");
					if (insertTalkPost == null) {
						insertTalkPost = db.compileStatement("insert into talk_posts(talk_id, post_id) values(?, ?)");
					}
					insertTalkPost.bindLong(1, talkId);
					insertTalkPost.bindLong(2, postId);
					insertTalkPost.executeInsert();
				}
			}
			// Unlike the other tables, mention names are not cleared first. Insert or ignore only
			// adds to the rows already stored.
			if (!postMentions.isEmpty()) {
				SQLiteStatement insertMention = db
					.compileStatement("insert or ignore into post_mention_names(post_id, name) values(?, ?)");
				final int mentionsCount = postMentions.size();
				for (int i = 0; i < mentionsCount; i++) {
					Pair<Long, JSONArray> mentions = postMentions.get(i);
					long postId = mentions.first;
					JSONArray mentionsValue = mentions.second;
					for (int j = 0; j < mentionsValue.length(); j++) {
						insertMention.bindLong(1, postId);
						insertMention.bindString(2, mentionsValue.getJSONObject(j).getString("name"));
						insertMention.executeInsert();
					}
				}
			}
		}
		// This runs for both JSON shapes. Posts with a non-null "mention" field are passed in one
		// call to cancel their notifications.
		ArrayList<Long> mentionedPosts = new ArrayList<>();
		for (JSONObject post : posts) {
			if (!post.isNull("mention")) {
				mentionedPosts.add(post.getLong("id"));
			}
		}
		if (!mentionedPosts.isEmpty()) {
			AppUtils.cancelPostNotifications(mentionedPosts);
		}
	}

	/**
	 * Returns false without writing anything if a row with this id exists. Otherwise it inserts
	 * the post as unread, uses receivedAt for both timestamps, leaves the contents columns unset,
	 * writes message blocks and returns true.
	 */
	public static boolean insertPostIfAbsent(SQLiteDatabase db, PostData post)
	{
		String postIdString = Long.toString(post.postId);
		boolean exists = CursorUtils.longForQuery(db,
			"select count(_id) from posts where _id = ?",
			new String[]{postIdString}) > 0;
		if (exists) {
			return false;
		}
		String time = Long.toString(post.receivedAt);
		db.execSQL("insert into posts(_id, topic_id, account_id, message, created_at, updated_at, notification)"
				+ " values(?, ?, ?, ?, ?, ?, 'unread')",
			new String[]{postIdString, Long.toString(post.topicId), Integer.toString(post.accountId),
				post.message, time, time});
		long postId = post.postId;
		String message = post.message;
		insertPostMessages(db, Collections.singletonList(postId),
			Collections.singletonList(Pair.create(postId, message)));
		return true;
	}

	/**
	 * Deletes the stored blocks for postIds, then inserts one row per parsed block. messages
	 * should cover the same posts as postIds, because blocks for any other post would be added
	 * beside its existing rows.
	 */
	public static void insertPostMessages(SQLiteDatabase db, List<Long> postIds, List<Pair<Long, String>> messages)
	{
		deletePostRows(db, "post_messages", postIds);
		SQLiteStatement insertPostMessage = db.compileStatement("insert into post_messages(post_id, no, kind," +
			" message) values(?, ?, ?, ?)");
		for (Pair<Long, String> pair : messages) {
			int no = 0;
			// no restarts at 0 for each post. A message parsed into three blocks gets rows
			// numbered 0, 1 and 2, with kind set to the LineStyle's string form.
			for (Pair block : MessageFormatter.parseBlocks(pair.second)) {
				insertPostMessage.bindLong(1, pair.first.longValue());
				insertPostMessage.bindLong(2, no);
				insertPostMessage.bindString(3, ((MessageFormatter.LineStyle) block.first).toString());
				insertPostMessage.bindString(4, (String) block.second);
				insertPostMessage.executeInsert();
				no++;
			}
		}
	}
}
