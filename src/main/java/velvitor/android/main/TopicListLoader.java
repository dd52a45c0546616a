/*
 * Starts and tracks background loads of a topic list for one host screen, keeping at most one task
 * it calls current. load builds a TopicListTask and runs it on the shared thread pool, and the
 * task reports through loadCallback. The callback passes each result (grouped topics, a single
 * cursor or a pair of cursors) to the host, closes cursors that arrive from a cancelled task, and
 * clears the current task when a null value or an error arrives. A RefreshThrottle is shared by
 * every task from one loader and runs when a connected load ends.
 */
package velvitor.android.main;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Pair;

import app.api.ApiAction;
import app.api.WeakAsyncTask;

import app.db.BacklogStore;

import model.GroupedTopics;
import model.TopicCursor;

public final class TopicListLoader {
	
	/**
	 * The interface declares no methods, so the callback casts the host to
	 * MainActivity.MainActivityListHost to call it.
	 */
	public interface ListHost {
	}
	
	public final ListHost host;
	public final RefreshThrottle refreshThrottle = new RefreshThrottle();
	
	/**
	 * The running task, or null once finishLoad has cleared it.
	 */
	public TopicListTask task;
	
	public TopicListLoader(MainActivity.MainActivityListHost host) {
		this.host = host;
	}
	
	/**
	 * Returns false and starts nothing when no API action is given and the running task has the
	 * same cache key. For example, a running ALL load for space "abc" has key "abc-ALL", so asking
	 * for ALL on "abc" again is skipped, but a search or another space starts a new task.
	 */
	public final boolean load(TopicListTask.TopicSource source, boolean useCache, boolean fetchRemote, String spaceKey, ApiAction apiAction) {
		String currentKey = task != null ? task.topicSource.cacheKey(task.spaceKey) : null;
		String key = source.cacheKey(spaceKey);
		if (apiAction == null && key.equals(currentKey)) {
			return false;
		}
		if (task != null) {
			// cancel(false) does not interrupt the worker; the task checks isCancelled between its
			// steps and the callback drops whatever it still reports.
			task.cancel(false);
		}
		task = new TopicListTask(source, useCache, fetchRemote, spaceKey, apiAction, refreshThrottle, loadCallback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		return true;
	}
	
	// Refreshes at most once a minute.
	public static final class RefreshThrottle implements Runnable {
		/**
		 * Starting at zero lets the first run refresh at once; each refresh moves this 60000 ms
		 * ahead.
		 */
		public long nextAllowedRun = 0;
		@Override
		public final void run() {
			if (nextAllowedRun <= System.currentTimeMillis()) {
				nextAllowedRun = System.currentTimeMillis() + 60 * 1000L;
				try {
					BacklogStore.refresh();
				} catch (Exception e) {
					// Checked exceptions from the refresh are rethrown unchecked because run
					// cannot declare them.
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	public final WeakAsyncTask.Callback<Object, Void> loadCallback = new WeakAsyncTask.Callback<Object, Void>(null, false) {
		@Override
		public final void onProgress(WeakAsyncTask task, Object value) {
			if (task.isCancelled()) {
				// A cancelled load's cursors are shown nowhere.
				if (value instanceof Cursor) {
					((Cursor) value).close();
				} else if (value instanceof Pair) {
					((Cursor) ((Pair<?, ?>) value).first).close();
					((Cursor) ((Pair<?, ?>) value).second).close();
				}
				return;
			}
			// Each result type maps to a host setter: grouped topics, a topic cursor, a plain
			// cursor (the archive list), or a pair of active and archived cursors (search).
			if (value instanceof GroupedTopics) {
				((MainActivity.MainActivityListHost) TopicListLoader.this.host).setGroupedTopics((GroupedTopics) value);
			} else if (value instanceof TopicCursor) {
				((MainActivity.MainActivityListHost) TopicListLoader.this.host).setTopics((TopicCursor) value);
			} else if (value instanceof Cursor) {
				((MainActivity.MainActivityListHost) TopicListLoader.this.host).setTopics((Cursor) value);
			} else if (value instanceof Pair) {
				Pair<?, ?> pair = (Pair<?, ?>) value;
				((MainActivity.MainActivityListHost) TopicListLoader.this.host).setTopicSections((Cursor) pair.first, (Cursor) pair.second);
			} else if (value == null) {
				// A null value is treated as the end of the load.
				finishLoad(task);
			}
		}
		@Override
		public final void onError(WeakAsyncTask task, Exception exception) {
			finishLoad(task);
			((MainActivity.MainActivityListHost) TopicListLoader.this.host).onError(exception);
		}
		public final void finishLoad(WeakAsyncTask task) {
			// The identity check keeps a replaced task that ends late from clearing the newer task
			// or stopping the host's loading state.
			if (TopicListLoader.this.task == task) {
				TopicListLoader.this.task = null;
				TopicListTask.TopicSource source = ((TopicListTask) task).topicSource;
				((MainActivity.MainActivityListHost) TopicListLoader.this.host).onStopLoading(source);
			}
		}
	};
}
