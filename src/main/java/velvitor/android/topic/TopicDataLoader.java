/*
 * Loads a topic's posts and header for the topic screen. loadPosts starts a TopicOpenTask that
 * reads the local topic row, reports the unread position, optionally runs an ApiAction, fetches
 * the remote page and refreshes members; topicCallback dispatches each progress object it emits by
 * type to update the activity. TopicFetchTask pages in older posts and reports through
 * cursorCallback. Both callbacks share the loader's mutable fields: callers set loading before a
 * task starts and the callbacks clear it on success or error, while fromPostId, allLoaded and
 * targetPostId are rewritten from each result and read when the next task is built.
 */
package velvitor.android.topic;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;

import app.api.ApiAction;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import app.chat.model.MyTopicInfo;
import app.chat.model.TopicHeader;
import app.chat.model.TopicInfoResponse;

import app.db.TopicAccountDao;
import app.db.CurrentSpace;
import app.db.DirectMessageStore;
import app.db.MyTopicsSync;
import app.db.PostRepository;

import app.main.AppUtils;

import app.util.CursorUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import topic.handlers.MessageListAdapter;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

public final class TopicDataLoader {
	/** Receiver of the loader's results, implemented by the topic screen. */
	public static interface TopicHost {
		void onTopicLoaded(long topicId, boolean directMessage, boolean onboarding, String topicName, String description, boolean editable, String spaceKey, boolean archived);
		void onTopicError(Exception e);
		void onPinStateLoaded(MyTopicInfo pinState);
		void showLoading(boolean incremental);
	}

	public final TopicHeader topic;
	public final TopicHost view;
	public final TopicAccountDao repository;
	/**
	 * Guards against overlapping loads. The five-argument loadPosts and reloadWith neither check
	 * it nor set it.
	 */
	public boolean loading;
	/**
	 * Post id sent as the from parameter when fetching older pages; it is rewritten from each page
	 * or local row.
	 */
	public long fromPostId;
	/** True when there are no older posts left to fetch. */
	public boolean allLoaded;
	/**
	 * Post the unread position is computed from. While hasTargetPost is false, each remote page
	 * overwrites it with its last post id.
	 */
	public long targetPostId;
	/**
	 * Becomes true only through loadPosts(long, boolean) with an id other than -1, and is passed
	 * to TopicOpenTask inverted as noTargetPost.
	 */
	public boolean hasTargetPost;

	public TopicDataLoader(TopicHeader t, TopicActivityCallbacks v) {
		topic = t;
		view = v;
		// The space key is read once, here.
		repository = new TopicAccountDao(VelvitorApp.instance.dbHelper, CurrentSpace.getCurrentSpaceKey());
	}

	public void reloadWith(ApiAction action) {
		((TopicActivityCallbacks) view).showLoading(false);
		// Runs the action and recomputes the unread position from local data, without fetching a
		// remote page.
		loadPosts(false, true, false, action, null);
	}

	public void loadPosts(boolean loadLocal, boolean showUnread, boolean fetchRemote,
			ApiAction action, Long newItemReadPostId) {
		// The task receives the current values of targetPostId and hasTargetPost, so later changes
		// to these fields do not reach a task that is already running.
		new TopicOpenTask(topic,
				targetPostId, !hasTargetPost, loadLocal, showUnread, fetchRemote,
				action, newItemReadPostId, topicCallback, repository)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadPosts(long targetPostId, boolean showNewMarkerAndFetch) {
		// An id of -1 keeps the existing target. A new target is stored even when a load is
		// already running and the call then returns below.
		if (targetPostId != -1) {
			this.targetPostId = targetPostId;
			this.hasTargetPost = true;
		}

		if (loading) return;
		loading = true;
		((TopicActivityCallbacks) view).showLoading(false);
		loadPosts(false, showNewMarkerAndFetch, true, null, null);
	}

	public void refresh(boolean bookmark) {
		// E.g. refresh(true) keeps the target, shows the unread position and fetches remotely.
		loadPosts(-1, bookmark);
	}

	public final WeakAsyncTask.Callback topicCallback = new WeakAsyncTask.Callback(null, false) {
		@Override
		public void onProgress(WeakAsyncTask task, Object result) {
			// Dispatches each progress object from TopicOpenTask by its runtime type; the local
			// row, pin state, page, DM account and unread cursor each update different parts of
			// the screen.
			if (result instanceof MyTopicInfo) {
				((TopicActivityCallbacks) view).onPinStateLoaded((MyTopicInfo) result);
			} else if (result instanceof PostRepository.PostMeta) {
				// A DM account with no topic yet: the title and the compose layout are set from
				// the account alone.
				PostRepository.PostMeta meta = (PostRepository.PostMeta) result;
				TopicActivity activity = ((TopicActivityCallbacks) view).activity;
				activity.toolbar.setTitle(AppUtils.toDisplayText(meta.fullName));
				TopicHeader header = activity.topicState;
				header.dmAccountId = meta.accountId;
				activity.newPostLayout.setTopicInfo(header);
				activity.newPostLayout.setVisibility(View.VISIBLE);
			} else if (result instanceof PostRepository.TopicPageResult) {
				PostRepository.TopicPageResult r = (PostRepository.TopicPageResult) result;
				// E.g. a complete page with no next page gives allLoaded true, while a partial DM
				// lookup page always leaves it false.
				allLoaded = !(r.isPartial || r.page.hasNext);
				fromPostId = r.page.firstPostId;
				// A fixed target chosen by the caller is kept; otherwise the page's last post
				// becomes the target.
				if (!hasTargetPost) {
					targetPostId = r.page.lastPostId;
				}
				((TopicActivityCallbacks) view).onTopicLoaded(r.page.topicId, r.page.isDirectMessage, r.page.isOnboarding,
						r.page.name, r.page.description, r.page.notify, r.page.spaceKey, r.page.isArchived);
			} else if (result instanceof Pair<?, ?>) {
				@SuppressWarnings("unchecked")
				Pair<Cursor, Integer> pair = (Pair<Cursor, Integer>) result;
				TopicActivityCallbacks callback = (TopicActivityCallbacks) view;
				Cursor cursor = pair.first;
				int position = pair.second;
				TopicActivity activity = callback.activity;
				boolean empty = activity.adapter.isEmpty();
				int count = cursor.getCount();
				MessageListAdapter adapter = activity.adapter;
				// The marker position is stored before the cursor swap that refreshes the rows.
				adapter.newPostPosition = position;
				adapter.changeCursor(cursor);
				// Position equals count when no row lies past the bookmark. In that case a list
				// that already had rows keeps its scroll, while a list that was empty still gets
				// the selection.
				if (empty || position < count) {
					activity.listView.setSelection(position);
					// The same selection is posted again to run on the handler after the current
					// pass.
					activity.handler.post(new ActivitySelectionRunnable(callback, position));
				}
			} else if (result instanceof TopicInfoResponse) {
				TopicInfoResponse response = (TopicInfoResponse) result;
				// Values from the local row seed paging and the target before any remote page
				// arrives.
				allLoaded = !response.hasOlder;
				fromPostId = response.oldestPostId;
				targetPostId = response.readPostId;
				TopicActivityCallbacks callback = (TopicActivityCallbacks) view;
				TopicActivity activity = callback.activity;
				activity.toolbar.setTitle(AppUtils.toDisplayText(response.name));
				// Description and menu updates apply only when there is no DM account name, and
				// the description is also skipped for onboarding topics.
				if (response.dmAccountName == null) {
					if (!response.onboarding) {
						callback.updateDescription(response.topicId, response.name,
								response.description, response.editable, response.archived);
					}
					callback.updateMenuItems(response.onboarding, response.editable, response.archived);
				}
				TopicHeader header = activity.topicState;
				header.dmAccountId = response.dmAccountId;
				header.accountName = response.dmAccountName;
				header.spaceKey = response.spaceKey;
				header.archived = response.archived;
				header.name = response.name;
				activity.newPostLayout.setTopicInfo(header);
				activity.newPostLayout.appendMessage(response.autoSavedMessage);
				// Archived topics leave the compose layout's visibility unchanged.
				if (!response.archived) {
					activity.newPostLayout.setVisibility(View.VISIBLE);
				}
				// RESULT_OK is returned to the caller when the topic had unread posts on opening.
				if (response.unreadCount > 0) {
					activity.setResult(Activity.RESULT_OK);
				}
			}
		}

		@Override
		public void onSuccess(WeakAsyncTask task, Object value) {
			// Value holds the online and total member counts, or null when the task did not count
			// members.
			@SuppressWarnings("unchecked")
			Pair<Integer, Integer> pair = (Pair<Integer, Integer>) value;
			loading = false;
			final TopicActivityCallbacks callback = (TopicActivityCallbacks) view;
			AppUtils.resetProgressBar(callback.refreshProgress);
			boolean online = AppUtils.isNetworkAvailable();
			TopicActivity activity = callback.activity;
			// The network message is shown only when the device is offline and nothing is listed.
			if (!online && activity.listView.getCount() == 0) {
				activity.errorLayout.showMessage(activity.getText(R.string.error_require_network_message), true);
			}

			if (pair != null) {
				activity.membersMenuItem.setTitle(activity.getString(R.string.menu_topic_member_with_count,
						pair.first, pair.second));
			}
		}

		@Override
		public void onError(WeakAsyncTask task, Exception e) {
			loading = false;
			final TopicActivityCallbacks callback = (TopicActivityCallbacks) view;
			callback.onTopicError(e);
		}
	};

	public final WeakAsyncTask.Callback cursorCallback = new WeakAsyncTask.Callback(null, false) {
		@Override
		public void onProgress(WeakAsyncTask task, Object result) {
			// Each older page updates paging state; a firstPostId of -1 keeps the previous
			// fromPostId.
			PostRepository.TopicPage page = (PostRepository.TopicPage) result;
			allLoaded = !page.hasNext;
			if (page.firstPostId > -1) {
				fromPostId = page.firstPostId;
			}

			final TopicActivityCallbacks callback = (TopicActivityCallbacks) view;
			callback.onTopicLoaded(page.topicId, page.isDirectMessage, page.isOnboarding, page.name,
					page.description, page.notify, page.spaceKey, page.isArchived);
		}

		@Override
		public void onSuccess(WeakAsyncTask task, Object result) {
			final Cursor cursor = (Cursor) result;
			loading = false;
			// Walks back from the last row while column 9 is non-null. Position ends at the first
			// row of that trailing run, or at count when the last row's value is null. E.g. five
			// rows where only rows 3 and 4 are non-null give 3.
			int position = cursor.getCount();
			if (cursor.moveToLast()) {
				do {
					if (cursor.getString(9) == null) {
						break;
					}
					position = cursor.getPosition();
				} while (cursor.moveToPrevious());
			}
			TopicActivity activity = ((TopicActivityCallbacks) view).activity;
			// The row difference is measured before the swap. E.g. 30 old rows and 50 new rows
			// select row 20, which keeps the old first row in place when the added rows come
			// before it.
			int offset = cursor.getCount() - activity.adapter.getCursor().getCount();
			activity.adapter.changeCursor(cursor);
			activity.adapter.newPostPosition = position;
			activity.listView.setSelection(offset);
			activity.nextProgress.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onError(WeakAsyncTask task, Exception e) {
			loading = false;
			((TopicActivityCallbacks) view).onTopicError(e);
		}
	};

	public static final class TopicFetchTask extends WeakAsyncTask {
		public final long topicId;
		public final long fromPostId;
		public final long targetPostId;

		public TopicFetchTask(long id, long last, long bookmark, WeakAsyncTask.Callback callback) {
			super(callback);
			topicId = id;
			fromPostId = last;
			targetPostId = bookmark;
		}

		@Override
		public Object computeResult() throws IOException, JSONException {
			// Fetches the page starting at fromPostId, stores it with the target, reports the page
			// through onProgress, then returns the whole stored timeline rather than just the new
			// page.
			JSONObject object = VelvitorApi.getJson("/api/v1/topics/" + topicId + "?from=" + fromPostId);
			PostRepository.TopicPage page = PostRepository.saveTopicPage(targetPostId, fromPostId, object);
			notifyProgress(page);
			return PostRepository.queryTimeline(topicId);
		}
	}

	public static final class TopicOpenTask extends WeakAsyncTask {
		public final TopicHeader topic;
		public final long targetPostId;
		/**
		 * Inverse of the loader's hasTargetPost. When true, a remote page also saves a bookmark
		 * and marks mentions as read.
		 */
		public final boolean noTargetPost;
		public final boolean checkLocal;
		public final boolean computeUnread;
		public final boolean fetchRemote;
		public final ApiAction action;
		public final Long postId;
		public final TopicAccountDao accountDao;

		public TopicOpenTask(TopicHeader topic, long posts, boolean noTarget, boolean checkLocal, boolean sync,
				boolean remote, ApiAction a, Long unread, WeakAsyncTask.Callback callback, TopicAccountDao repository) {
			super(callback);
			this.topic = topic;
			targetPostId = posts;
			noTargetPost = noTarget;
			this.checkLocal = checkLocal;
			computeUnread = sync;
			fetchRemote = remote;
			action = a;
			postId = unread;
			accountDao = repository;
		}

		/** Returns the timeline and the position of the first post newer than the bookmark. */
		public static Pair<Cursor, Integer> queryUnreadPosition(long topicId, long bookmark) {
			Cursor cursor = PostRepository.queryTimeline(topicId);
			// Scans from the newest row backward and stops at the first row that is neither failed
			// nor sending and whose id is at most the bookmark; position is the index after that
			// row. E.g. ids 10 to 13 with bookmark 11 give 2; an empty cursor gives 0.
			int position = cursor.getCount();
			if (cursor.moveToLast()) {
				do {
					boolean failed = CursorUtils.getBoolean(cursor, 18);
					// A row counts as sending when it is not failed and column 10 is at most 1;
					// such rows never stop the scan.
					boolean sending = !failed && cursor.getLong(10) <= 1;
					long talkId = cursor.getLong(0);
					if (!failed && !sending && talkId <= bookmark) {
						break;
					}
					position = cursor.getPosition();
				} while (cursor.moveToPrevious());
			}
			// The cursor is returned open, and the receiver keeps it by handing it to the adapter.
			return Pair.create(cursor, position);
		}

		@Override
		public Object computeResult() throws IOException, JSONException {
			// Starts from the target and switches to the local read post id once the local row is
			// found.
			long startFrom = targetPostId;
			TopicInfoResponse openResponse = null;
			// Local step, run only for a known topic id and when checkLocal is set.
			if (checkLocal && topic.topicId > -1) {
				// Marks every row of sending_posts as failed, for all topics, before the topic row
				// is read.
				VelvitorApp.instance.dbHelper.
					getWritableDatabase().execSQL("update sending_posts set failed = 1");
				long topicId = topic.topicId;
				// Column 8 computes editability in SQL: not a DM, not onboarding, and the user is
				// not a GUEST in the topic's space. Column 9 turns a missing DM account into -1.
				String projection = "case when dm_account_id is null then t.name " +
					"else a.full_name end, " +
					"description, unread_count, read_post_id, archived, list_oldest_post_id, list_has_older, " +
					"auto_saved_message, dm_account_id is null and is_onboarding != 1 and not exists(" +
					"select * from spaces s where s.key = t.space_key and s.my_role = 'GUEST'), " +
					"case when dm_account_id is null then -1 else dm_account_id end, a.name, t.is_onboarding, " +
					"t.space_key, t.archived";
				StringBuilder builder = new StringBuilder("select ");
				builder.append(projection);
				builder.append(" from topics t ");
				builder.append("left outer join accounts a on a._id = t.dm_account_id where t._id = ?");
				Cursor cursor = VelvitorApp.instance.dbHelper.
					getReadableDatabase().rawQuery(builder.toString(),
							new String[] { Long.toString(topicId) });
				if (cursor.moveToFirst()) {
					openResponse = new TopicInfoResponse();
					openResponse.topicId = topicId;
					openResponse.name = cursor.getString(0);
					openResponse.description = cursor.getString(1);
					openResponse.unreadCount = cursor.getLong(2);
					openResponse.readPostId = cursor.getLong(3);
					openResponse.archived = CursorUtils.getBoolean(cursor, 4);
					openResponse.oldestPostId = cursor.getLong(5);
					openResponse.hasOlder = CursorUtils.getBoolean(cursor, 6);
					openResponse.autoSavedMessage = cursor.getString(7);
					openResponse.editable = CursorUtils.getBoolean(cursor, 8);
					openResponse.dmAccountId = cursor.getInt(9);
					openResponse.dmAccountName = cursor.getString(10);
					openResponse.onboarding = CursorUtils.getBoolean(cursor, 11);
					openResponse.spaceKey = cursor.getString(12);
				}
				cursor.close();
				// Reported first, so the screen shows local data before any network call.
				if (openResponse != null) {
					notifyProgress(openResponse);
					startFrom = openResponse.readPostId;
					// Pin state is loaded only for topics that are not archived and are not DMs,
					// which column 9 marks with -1.
					if (openResponse.dmAccountId < 0 && !openResponse.archived) {
						notifyProgress(MyTopicsSync.loadTopic(openResponse.topicId));
					}
				}
			}

			final boolean online = AppUtils.isNetworkAvailable();
			// When online, prepare runs before the unread position is read and execute runs after
			// it. When offline, the action is skipped but the unread query still runs.
			if (online && action != null) {
				action.prepare();
			}
			if (computeUnread && topic.topicId > -1) {
				notifyProgress(queryUnreadPosition(topic.topicId, startFrom));
			}
			if (online && action != null) {
				action.execute();
			}

			if (online && fetchRemote) {
				long topicId = topic.topicId;
				boolean countMembers = true;
				Object result;
				// Without a local row, a known topic is fetched by id and target; a topic id of -1
				// means a DM looked up by space and account name.
				if (openResponse == null) {
					if (topic.topicId > -1) {
						result = PostRepository.fetchTopicPage(topic.topicId, 0, 0, targetPostId);
					} else {
						String path = "/api/v2/spaces/" + topic.spaceKey + "/messages/@" + topic.accountName;
						JSONObject json = VelvitorApi.getJson(path);
						// A DM with an existing topic becomes a partial page result, so allLoaded
						// stays false; a DM without one reports only the account.
						if (!json.isNull("topic")) {
							PostRepository.TopicPageResult pageResult = new PostRepository.TopicPageResult();
							pageResult.isPartial = true;
							pageResult.page = PostRepository.saveTopicPage(-1, null, json);
							result = pageResult;
						} else {
							PostRepository.PostMeta meta = new PostRepository.PostMeta();
							JSONObject account = DirectMessageStore.getDirectMessageAccount(json);
							meta.accountId = account.getInt("id");
							account.getString("name");
							meta.fullName = account.getString("fullName");
							result = meta;
						}
					}
				} else {
					// With a local row, the fetch uses that row's unread count and read post id,
					// and no target.
					result = PostRepository.fetchTopicPage(openResponse.topicId, openResponse.unreadCount,
							openResponse.readPostId, -1);
				}
				if (result instanceof PostRepository.TopicPageResult) {
					PostRepository.TopicPageResult pageResult = (PostRepository.TopicPageResult) result;
					PostRepository.TopicPage page = pageResult.page;
					// The page's id replaces topic.topicId, which lets a DM lookup that began at
					// -1 go on to the member refresh.
					topicId = page.topicId;
					countMembers = !page.isDirectMessage && !page.isOnboarding;

					notifyProgress(pageResult);
					// With a target, the unread position is computed from startFrom; otherwise
					// from the page's bookmark post id.
					if (targetPostId != -1) {
						notifyProgress(queryUnreadPosition(topicId, startFrom));
					} else {
						notifyProgress(queryUnreadPosition(topicId, pageResult.page.bookmarkPostId));
					}
					if (!pageResult.page.isDirectMessage && !pageResult.page.isArchived) {
						notifyProgress(MyTopicsSync.loadTopic(topicId));
					}
					// Only without a caller target: the bookmark moves to the page's last post
					// when unread posts exist, and each mentioned post is marked read.
					if (noTargetPost) {
						boolean bookmark = pageResult.page.unreadCount > 0;
						long bookmarkPostId = pageResult.page.lastPostId;
						ArrayList<Long> mentions = pageResult.page.mentionPostIds;
						if (bookmark) {
							VelvitorApi.saveBookmark(topicId, bookmarkPostId);
						}
						for (Long mentionPostId : mentions) {
							VelvitorApi.markMentionRead(mentionPostId);
						}
					}
				} else if (result instanceof PostRepository.PostMeta) {
					notifyProgress(result);
					countMembers = false;
				} else if (!(openResponse == null || openResponse.dmAccountId >= 0
						|| openResponse.onboarding)) {
					countMembers = true;
				} else {
					countMembers = false;
				}
				if (topicId > -1) {
					long membersExpiredAt = CursorUtils.longForQuery(accountDao.writableDatabase(),
							"select members_expires_at from topics where _id = ?",
							new String[] { String.valueOf(topicId) });
					// Members are refreshed only when the stored expiry has passed; a not-modified
					// reply still extends the expiry by timeoutMillis.
					if (membersExpiredAt <= System.currentTimeMillis()) {
						VelvitorApi.ApiResult apiResult = VelvitorApi.
								getWithEtag("/api/v1/topics/" + topicId + "/members/status");
						accountDao.writableDatabase().beginTransaction();
						// Saving and the expiry update share one transaction, so endTransaction in
						// finally rolls both back if either throws.
						try {
							if (!apiResult.isNotModified()) {
								SQLiteDatabase writeableDB = accountDao.writableDatabase();
								JSONObject jsonObject = apiResult.getBody();
								accountDao.saveTopicAccounts(writeableDB, topicId, jsonObject);
							}
							String[] args = new String[] {
									Long.toString(System.currentTimeMillis() + accountDao.timeoutMillis),
									Long.toString(topicId) };
							accountDao.writableDatabase().execSQL(
									"update topics set members_expires_at = ? where _id = ?", args);
							accountDao.writableDatabase().setTransactionSuccessful();
						} finally {
							accountDao.writableDatabase().endTransaction();
						}
					}
				}
				// Sums online members and counts all non-bot members. This pair becomes the
				// onSuccess value, and every other path returns null.
				if (countMembers) {
					String sql = "select sum(online), count(*) from accounts where " +
						"exists (select * from topic_accounts where account_id = _id " +
						"and topic_id = ? and is_bot = 0) ";
					Cursor cursor = VelvitorApp.instance.dbHelper.
						getReadableDatabase().rawQuery(sql,
							new String[] { Long.toString(topicId) });
					Pair<Integer, Integer> onlineCount = null;
					if (cursor.moveToFirst()) {
						onlineCount = Pair.create(cursor.getInt(0), cursor.getInt(1));
					}
					cursor.close();
					return onlineCount;
				}
			}
			return null;
		}
	}

	public static final class ActionTask extends WeakAsyncTask {
		public final long topicId;
		public final ApiAction action;

		public ActionTask(long id, ApiAction a, WeakAsyncTask.Callback callback) {
			super(callback);
			topicId = id;
			action = a;
		}

		@Override
		public Object computeResult() throws IOException, JSONException {
			// Runs prepare, then loads the pin state, then execute; the pin state is reported
			// through the task's callback only when it is found.
			action.prepare();
			MyTopicInfo myTopic = MyTopicsSync.loadTopic(topicId);
			if (myTopic != null) {
				notifyProgress(myTopic);
			}
			action.execute();
			return null;
		}
	}

	/**
	 * Its onProgress casts every progress value to MyTopicInfo, which matches what ActionTask
	 * reports.
	 */
	public final WeakAsyncTask.Callback resultListener = new WeakAsyncTask.Callback(null, false) {
		@Override
		public void onError(WeakAsyncTask task, Exception e) {
			((TopicActivityCallbacks) view).onTopicError(e);
		}

		@Override
		public void onProgress(WeakAsyncTask task, Object result) {
			((TopicActivityCallbacks) view).onPinStateLoaded((MyTopicInfo) result);
		}
	};
}
