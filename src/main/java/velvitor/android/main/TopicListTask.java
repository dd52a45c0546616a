/*
 * Loads a topic list for one space on a background task, first from the local SQLite database and
 * then, when connected, from the remote API. Each TopicSource gives a cache key, a local query, a
 * remote id fetch, a list style and an empty-list message; the TopicFilter constants and
 * SearchTopicSource implement it. computeResult runs the steps in order: prepare the optional API
 * action, query the database and report it, execute the action, fetch remote ids and query again
 * if asked, send an empty progress value, then fetch topic updates and run the refresh throttle.
 * Progress values go to the callback given to the constructor.
 */
package velvitor.android.main;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;
import android.util.Pair;

import app.api.ApiAction;
import app.api.WeakAsyncTask;

import app.util.CursorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.db.MyTopicsSync;
import app.db.TopicStore;

import org.json.JSONException;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

import app.chat.model.Topic;

import model.GroupedTopics;
import model.TopicCursor;
import model.TopicGroup;

import app.main.AppUtils;

/**
 * A task that fetches a list of topics.
 */
public final class TopicListTask extends WeakAsyncTask {
	
	/** The source of the topic list. */
	public interface TopicSource {
		/**
		 * Loaders compare this key to decide whether a new load is needed.
		 */
		String cacheKey(String spaceKey);
		/**
		 * Returns the result object sent as progress: a TopicCursor, a plain Cursor, GroupedTopics
		 * or a Pair of cursors, depending on the source.
		 */
		Object queryTopics(String spaceKey);
		/**
		 * The Boolean decides whether the local query runs again; the list of id pairs is passed
		 * to TopicStore.fetchTopicUpdates.
		 */
		Pair<Boolean, List<Pair<Long, Long>>> queryTopicIds(String spaceKey) throws JSONException;
		boolean usesExpandableList();
		String emptyMessage(MainActivity activity);
	}
	
	public enum TopicFilter implements TopicSource {
		
		/**
		 * Pinned topics come first by order_no, because every other kind sorts as 10000; then
		 * newest update first, then name.
		 */
		ALL(false, R.string.message_main_empty_all) {
			@Override
			public Object queryTopics(String spaceKey) {
				VelvitorApp app = VelvitorApp.instance;
				SQLiteDatabase db = app.dbHelper.getReadableDatabase();
				String sql = "select t._id, t.name, t.unread_count, t.my_topic_kind, g.name from topics t"
						+ " left outer join topic_groups g on g._id = t.topic_group_id"
						+ " where t.dm_account_id is null and t.space_key = ? and t.archived = 0 and enabled = 1"
						+ " order by case t.my_topic_kind when 'pinned' then t.order_no else 10000 end, t.last_updated_at desc, t.name";
				Cursor cursor = db.rawQuery(sql, new String[] {spaceKey});
				TopicCursor result = new TopicCursor(cursor);
				return result;
			}
			@Override
			public Pair<Boolean, List<Pair<Long, Long>>> queryTopicIds(String spaceKey) throws JSONException {
				return MyTopicsSync.fetchMyTopics(spaceKey, true);
			}
		},
		
		/**
		 * The list this builds has pinned topics first, then a "recently joined" group when there
		 * is one, then a null separator, then the stored groups by order_no.
		 */
		MY_TOPIC_GROUPS(true, R.string.message_main_empty_topic_groups) {
			@Override
			public Object queryTopics(String spaceKey) {
				ArrayList<Object> list = new ArrayList<Object>();
				LongSparseArray<TopicGroup> groupById = new LongSparseArray<TopicGroup>();
				boolean recentlyJoinedUnread = false;
				boolean allRead = true;
				ArrayList<Topic> recentlyJoined = new ArrayList<Topic>();
				int pinnedCount = 0;
				
				VelvitorApp app = VelvitorApp.instance;
				SQLiteDatabase db = app.dbHelper.getReadableDatabase();
				
				String sql = "select _id, name, is_muted, is_opened from topic_groups where space_key = ? order by order_no";
				Cursor groups = db.rawQuery(sql, new String[] {spaceKey});
				// Each group is put both in the list and in groupById, so later topic rows can be
				// added to it by id.
				while (groups.moveToNext()) {
					TopicGroup group = new TopicGroup();
					group.id = groups.getInt(0);
					group.name = groups.getString(1);
					group.isMuted = CursorUtils.getBoolean(groups, 2);
					group.isOpened = CursorUtils.getBoolean(groups, 3);
					groupById.put(group.id, group);
					list.add(group);
				}
				groups.close();
				
				// Topics are sorted by kind name, so pinned rows arrive after grouped and joined
				// rows, but inserting them at pinnedCount keeps their order_no order at the front.
				sql = "select t._id, t.name, t.unread_count, t.my_topic_kind, t.topic_group_id from topics t"
						+ " left outer join topic_groups g on g._id = t.topic_group_id"
						+ " where t.space_key = ? and t.my_topic_kind is not null order by t.my_topic_kind, t.topic_group_id,"
						+ " case when t.my_topic_kind in ('pinned', 'joined') then t.order_no"
						+ " when g.sort_type = 'recent' then -last_updated_at else 0 end, t.name";
				Cursor topics = db.rawQuery(sql, new String[] {spaceKey});
				while (topics.moveToNext()) {
					Topic topic = new Topic();
					topic.id = topics.getLong(0);
					topic.name = topics.getString(1);
					topic.unreadCount = topics.getLong(2);
					String kind = topics.getString(3);
					
					boolean hidden = false;
					
					if ("pinned".equals(kind)) {
						// Example: the groups give [G1, G2]; pinned P1 goes to index 0 and P2 to
						// index 1, giving [P1, P2, G1, G2].
						list.add(pinnedCount, topic);
						pinnedCount++;
					} else if ("joined".equals(kind)) {
						recentlyJoined.add(topic);
						if (topic.unreadCount > 0) {
							recentlyJoinedUnread = true;
						}
					} else if ("grouped".equals(kind)) {
						// A grouped topic whose group id is not in groupById is added to no group.
						TopicGroup group = groupById.get(topics.getLong(4));
						if (group != null) {
							group.topics.add(topic);
							hidden = group.isMuted;
							// A muted group is never marked unread, whatever its topics' unread
							// counts.
							group.hasUnread = !group.isMuted && (group.hasUnread || topic.unreadCount > 0);
						}
					}
					
					if (allRead && !hidden && topic.unreadCount > 0) {
						allRead = false;
					}
				}
				topics.close();
				
				// With two pinned topics and a joined group, the joined group goes to index 2 and
				// the separator to index 3: [P1, P2, Joined, null, G1, G2].
				int separatorIndex = pinnedCount;
				
				if (!recentlyJoined.isEmpty()) {
					TopicGroup joined = new TopicGroup();
					// The joined group is built here, not read from topic_groups, so it gets the
					// fixed id Integer.MAX_VALUE.
					joined.id = Integer.MAX_VALUE;
					joined.name = AppUtils.getString(R.string.label_recently_joined);
					joined.hasUnread = recentlyJoinedUnread;
					joined.topics = recentlyJoined;
					list.add(pinnedCount, joined);
					separatorIndex++;
				}
				
				// The separator is added only when a pinned topic or a joined group comes before
				// the stored groups.
				if (separatorIndex > 0) {
					// separator for my topic groups
					list.add(separatorIndex, null);
				}
				
				// pinnedCount goes with the list so the receiver can tell where the pinned topics
				// end.
				GroupedTopics result = new GroupedTopics(pinnedCount, list);
				return result;
			}
			@Override
			public Pair<Boolean, List<Pair<Long, Long>>> queryTopicIds(String spaceKey) throws JSONException {
				return MyTopicsSync.fetchMyTopics(spaceKey, false);
			}
		},
		
		ARCHIVE(false, R.string.message_main_empty_archived) {
			@Override
			public Object queryTopics(String spaceKey) {
				VelvitorApp app = VelvitorApp.instance;
				SQLiteDatabase db = app.dbHelper.getReadableDatabase();
				String sql = "select t._id, t.name, t.unread_count, t.my_topic_kind, g.name from topics t"
						+ " left outer join topic_groups g on g._id = t.topic_group_id"
						+ " where t.dm_account_id is null and t.space_key = ? and t.archived = 1 and enabled = 1 order by t.last_updated_at desc";
				Cursor cursor = db.rawQuery(sql, new String[] {spaceKey});
				// Returned as a plain Cursor, so the loader sends it to the host's Cursor setter.
				return cursor;
			}
			@Override
			public Pair<Boolean, List<Pair<Long, Long>>> queryTopicIds(String spaceKey) throws JSONException {
				return TopicStore.fetchTopics(spaceKey, true);
			}
		},
		;
		
		public final boolean grouped;
		public final int emptyMessageRes;
		
		private TopicFilter(boolean grouped, int emptyMessageRes) {
			this.grouped = grouped;
			this.emptyMessageRes = emptyMessageRes;
		}
		
		@Override
		public String emptyMessage(MainActivity activity) {
			return activity.getString(emptyMessageRes);
		}
		
		@Override
		public boolean usesExpandableList() {
			return grouped;
		}
		
		@Override
		public String cacheKey(String spaceKey) {
			// An enum's toString is its constant name here, so space "abc" gives keys like
			// "abc-ALL" or "abc-ARCHIVE".
			return new StringBuilder(spaceKey).append('-').append(toString()).toString();
		}
		
	}
	
	public static final class SearchTopicSource implements TopicSource {
		public final String keyword;
		public SearchTopicSource(String keyword) {
			this.keyword = keyword;
		}
		@Override
		public String cacheKey(String spaceKey) {
			// Space "abc" and keyword "foo" give "abc-SEARCH-foo", so each keyword is its own key.
			return new StringBuilder(spaceKey).append("-SEARCH-").append(keyword).toString();
		}
		@Override
		public Object queryTopics(String spaceKey) {
			VelvitorApp app = VelvitorApp.instance;
			SQLiteDatabase db = app.dbHelper.getReadableDatabase();
			// The keyword is wrapped in % so LIKE matches it anywhere in the name; any % or _
			// inside the keyword also acts as a wildcard.
			String keywordPattern = "%" + keyword + "%";
			String sql = "select t._id, t.name, t.unread_count, t.my_topic_kind, g.name from topics t"
					+ " left outer join topic_groups g on g._id = t.topic_group_id"
					+ " where t.dm_account_id is null and t.space_key = ? and t.archived = ? and t.name like ? order by t.last_updated_at desc";
			// The same query runs twice, once for active topics and once for archived ones; the
			// loader closes both cursors if the task has been cancelled.
			Cursor active = db.rawQuery(sql, new String[] {spaceKey, String.valueOf(0), keywordPattern});
			Cursor archived = db.rawQuery(sql, new String[] {spaceKey, String.valueOf(1), keywordPattern});
			return Pair.create(active, archived);
		}
		@Override
		public Pair<Boolean, List<Pair<Long, Long>>> queryTopicIds(String spaceKey) throws JSONException {
			return TopicStore.fetchTopics(spaceKey, null);
		}
		@Override
		public boolean usesExpandableList() {
			return true;
		}
		@Override
		public String emptyMessage(MainActivity activity) {
			return activity.getString(R.string.message_main_empty_searched, keyword);
		}
	}
	
	/** The space key of the topic list. */
	public final String spaceKey;
	
	/** The source of the topic list. */
	public final TopicListTask.TopicSource topicSource;
	
	/** If true, the topic list is fetched from local DB. */
	public final boolean fromDb;
	
	/** If true, the topic list is fetched from Web API. */
	public final boolean fromApi;
	
	/** Runs before and after the local query when connected. */
	public final ApiAction startingApiAction;
	
	/** Runs after loading when connected. */
	public final Runnable onDone;
	
	/**
	 * The loader passes its useCache and fetchRemote flags as fromDb and fromApi, and its throttle
	 * as onDone.
	 */
	public TopicListTask(TopicSource topicSource, boolean fromDb, boolean fromApi, String spaceKey, ApiAction startingApiAction,
			TopicListLoader.RefreshThrottle onDone, Callback<Object, Void> callback) {
		super(callback);
		this.topicSource = topicSource;
		this.fromDb = fromDb;
		this.fromApi = fromApi;
		this.spaceKey = spaceKey;
		this.startingApiAction = startingApiAction;
		this.onDone = onDone;
	}
	
	@Override
	public final Object computeResult() throws IOException, JSONException {
		
		// Connectivity is read once, so every later step follows that one answer even if the
		// network changes during the load.
		boolean connected = AppUtils.isConnected();
		if (startingApiAction != null && connected) {
			startingApiAction.prepare();
		}
		
		Object value;
		
		// The local result is reported before any network call, so the list can show cached data
		// right away.
		if (fromDb && !isCancelled()) {
			value = topicSource.queryTopics(spaceKey);
			notifyProgress(value);
		}
		
		if (startingApiAction != null && connected) {
			startingApiAction.execute();
		}
		
		Pair<Boolean, List<Pair<Long, Long>>> remoteTopics = null;
		
		// A cancelled task returns here without the empty progress value, so the callback never
		// calls finishLoad for it.
		if (isCancelled()) {
			
			return null;
			
		} else if (fromApi && connected) {
			
			remoteTopics = topicSource.queryTopicIds(spaceKey);
			
			// The local query runs again only when the remote result's Boolean is true.
			if (remoteTopics.first && !isCancelled()) {
				value = topicSource.queryTopics(spaceKey);
				notifyProgress(value);
			}
			
		}
		
		// Sent on every path that is not cancelled, including when the database and the API were
		// both skipped.
		notifyProgressEmpty();
		
		// The topic update fetch and onDone run only when connected; the update fetch also needs a
		// remote result from this run.
		if (connected) {
			if (remoteTopics != null) {
				TopicStore.fetchTopicUpdates(remoteTopics.second);
			}
			onDone.run();
		}
		
		return null; // done
		
	}
	
}
