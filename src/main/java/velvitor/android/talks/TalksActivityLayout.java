/*
 * Lays out the list of one topic's talks. setup wires the toolbar search to the adapter's filter,
 * which re-queries through TopicFilterQueryProvider, and starts LoadTalksTask. The task first
 * reports the stored talks with the topic name. When online, it then fetches the topic's talks
 * with an ETag, saves them and deletes dropped ones in one transaction, and reports a fresh
 * cursor. Each report retitles the toolbar and swaps the adapter's cursor; onSuccess hides the
 * spinner and sets the empty view.
 */
package velvitor.android.talks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.main.AppUtils;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import java.io.IOException;
import java.util.HashSet;

import app.db.TalkStore;

import dao.TopicDao;
import lb.TalksCursorAdapter;
import app.util.CursorUtils;

import org.json.JSONArray;
import org.json.JSONException;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

public class TalksActivityLayout extends RelativeLayout {

  public ListView listView;
  public View loadingView;

  public Toolbar toolbar;

  public TalksActivityLayout(Context context, AttributeSet attrs) {
   super(context, attrs);
  }

  /**
   * Must run after the layout's children exist, since it looks them up by id. Only
   * R.string.title_activity_talks gets the talk count and topic name formatted into the title; any
   * other titleRes is used as is.
   */
  public final void setup(final Activity activity, final int titleRes, long topicId) {
    Context context = this.getContext();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    toolbar.inflateMenu(R.menu.search_only);
    MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
    search.setTitle(R.string.menu_search_talks);
    final SearchView searchView = (SearchView) search.getActionView();
    searchView.setQueryHint(context.getText(R.string.menu_search_talks));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextChange(String query) {
        // Filtering happens on every keystroke; the null check covers a missing adapter.
        CursorAdapter adapter = (CursorAdapter) listView.getAdapter();
        if (adapter != null) adapter.getFilter().filter(query);
        return true;
      }
      @Override public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView.
        return false;
      }
    });

    CursorAdapter adapter = new TalksCursorAdapter(context);
    adapter.setFilterQueryProvider(new TopicFilterQueryProvider(topicId));
    listView = (ListView) findViewById(android.R.id.list);
    listView.setAdapter(adapter);

    loadingView = findViewById(R.id.loading_progress);

    loadCallback = new WeakAsyncTask.Callback(activity, false) {
      @Override public final void onProgress(WeakAsyncTask task, Object result) {
        Pair progress = (Pair) result;
        Object topicName = progress.first;
        Cursor cursor = (Cursor) progress.second;
        // For example, a cursor of 12 rows for topic "Design" formats the talks title with 12 and
        // "Design".
        CharSequence title = titleRes == R.string.title_activity_talks ?
            AppUtils.formatTitle(TalksActivityLayout.this.getContext().getString(
                R.string.title_activity_talks, cursor.getCount(), topicName)) :
            AppUtils.formatTitle(TalksActivityLayout.this.getContext().getString(titleRes));
        toolbar.setTitle(title);
        ((CursorAdapter) listView.getAdapter()).changeCursor(cursor);
      }

      @Override public final void onSuccess(WeakAsyncTask task, Object result) {
        loadingView.setVisibility(View.GONE);
        // The empty view is set only after loading ends, so the no-talks text does not flash while
        // data is still coming.
        listView.setEmptyView(TalksActivityLayout.this.findViewById(R.id.no_talks_text));
      }
    };
    // Uses the thread pool, so the load can run alongside serial-executor tasks.
    new LoadTalksTask(topicId, loadCallback)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  public ListView getListView() {
    return listView;
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  public WeakAsyncTask.Callback loadCallback;

  public static final class LoadTalksTask extends WeakAsyncTask {
    public final long topicId;

    public LoadTalksTask(long topicId, WeakAsyncTask.Callback<Pair<String, Cursor>, Void> callback) {
      super(callback);
      this.topicId = topicId;
    }

    @Override
    public final Object computeResult() throws IOException, JSONException {
      // The stored list is reported before any network access, so the screen fills even when
      // offline.
      String topicName = loadTopicName();

      Cursor cursor = loadTalks();
      Pair<String, Cursor> progress = Pair.create(topicName, cursor);
      notifyProgress(progress);

      // Offline, only the stored list is shown and the spinner still clears on success.
      if (!AppUtils.isOnline()) return null;

      VelvitorApi.ApiResult response =
          VelvitorApi.getWithEtag("/api/v1/topics/" + topicId + "/talks");
      boolean needRefresh = false;
      // A not-modified reply means the stored talks are current, so there is no write and no
      // second report.
      if (!response.isNotModified()) {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
          // A missing "talks" array throws before setTransactionSuccessful, so endTransaction
          // rolls the writes back.
          JSONArray talks = response.getBody().getJSONArray("talks");
          // An empty server list deletes every local talk of the topic.
          deleteRemoved(db, talks);
          db.setTransactionSuccessful();
          // Set only once the transaction is marked successful.
          needRefresh = true;
        } finally {
          db.endTransaction();
        }
      }

      if (needRefresh) {
        cursor = loadTalks();
        progress = Pair.create(topicName, cursor);
        notifyProgress(progress);
      }

      return null;
    }

    /**
     * For a DM topic (dm_account_id set), the account's full name is used; otherwise the topic's
     * own name is used.
     */
    private String loadTopicName() {
      SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
      return CursorUtils.queryString(db,
          "select case when dm_account_id is null then t.name else a.full_name end "
              + "from topics t "
              + "left outer join accounts a on a._id = t.dm_account_id "
              + "where t._id = ?",
          new String[]{Long.toString(topicId)});
    }

    // Stores the fetched talks and deletes local talks the server no longer returns.
    private void deleteRemoved(SQLiteDatabase db, JSONArray talks) throws JSONException {
      // The set starts as every stored talk id of the topic. The ids saveTalks returns are
      // removed, and only the rest are deleted. For example, stored {1,2,3} with {1,3} returned
      // deletes talk 2.
      HashSet serverTalkIds = CursorUtils.queryLongSet(db,
          "select _id from talks where topic_id = ?",
          new String[]{Long.toString(topicId)});
      serverTalkIds.removeAll(
          TopicDao.saveTalks(db, VelvitorApi.toJsonObjectList(talks), serverTalkIds));
      if (!serverTalkIds.isEmpty()) {
        StringBuilder delete = new StringBuilder();
        delete.append("delete from talks where _id in (");
        // Adds one placeholder per id, and the ids are bound as arguments.
        CursorUtils.appendPlaceholders(delete, serverTalkIds.size());
        delete.append(")");
        db.execSQL(delete.toString(), serverTalkIds.toArray());
      }
    }

    private Cursor loadTalks() {
      // The same query the search filter uses, with null search text.
      return TalkStore.searchTalks(topicId, null);
    }
  }
}
