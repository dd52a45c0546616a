/*
 * Lets the user pick a space and a topic for content shared into the app, then opens TopicActivity
 * with the shared text and attachment URIs. onCreate wires the spinner, topic list and search box;
 * without an account it starts login, and onActivityResult resumes loading when login reports
 * RESULT_OK. SpaceLoadTask fills the spinner through spaceListCallback, and its final result can
 * name a fallback space that starts a topic search. TopicSearchTask delivers local results and
 * then refreshed ones to topicSearchCallback. The spaceKey field is shared by these callbacks, the
 * spinner listener and the filter provider, and each of them reads or changes it.
 */
package velvitor.android.receive;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.adapter.SelectTopicAdapter;
import app.adapter.SpaceListAdapter;
import app.api.WeakAsyncTask;
import app.db.AccountStore;
import app.db.CurrentSpace;
import app.db.NotificationStatusRepository;
import app.db.TopicStore;
import app.main.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.topic.TopicActivity;

public class ReceiveSharingActivity extends AppCompatActivity {
  /**
   * Request code checked in onActivityResult: RESULT_OK loads spaces and topics, and any other
   * result finishes the activity.
   */
  static final int REQUEST_CODE_AUTH = 20;

  public ListView listView;

  public NotificationStatusRepository spaceRepository;

  public SelectTopicAdapter topicAdapter;

  public View progressBar;

  public View emptyView;

  public SpaceListAdapter spaceAdapter;

  public Spinner spaceSpinner;

  /**
   * Key of the space whose topics are listed. It starts as the stored current space key, which may
   * be null, and changes on spinner selection or through the fallback key from SpaceLoadTask.
   */
  public String spaceKey;

  public SearchView searchView;

  /**
   * Spaces cursor plus the row of the selected key; position stays 0 when found is false, and
   * firstKey stays null when there are no rows.
   */
  public static final class SpaceQueryResult {
    public Cursor cursor;
    public int position;
    public boolean found;
    public String firstKey;
  }

  /**
   * Runs the spaces query on a worker thread and hands each cursor to the callback as progress.
   */
  public static final class SpaceLoadTask extends WeakAsyncTask {
    public final NotificationStatusRepository repository;
    public final String selectedKey;
    public final boolean preselect;

    public SpaceLoadTask(NotificationStatusRepository repository, String selectedKey, boolean preselect, WeakAsyncTask.Callback callback) {
      super(callback);
      this.selectedKey = selectedKey;
      this.preselect = preselect;
      this.repository = repository;
    }

    @Override
    public Object computeResult() {
      // With preselect the stored spaces are shown before the fetch; the query is run again only
      // if the fetch returns true.
      SpaceQueryResult result = null;
      if (preselect) {
        result = querySpaces();
      }
      if (repository.fetchNotificationStatus(false)) {
        result = querySpaces();
      }
      // A key is returned only when the last query ran and lacked selectedKey. For example, a null
      // selectedKey never matches, so the first space's key comes back and its topics get loaded.
      // Without any query the result is null.
      return result != null && !result.found ? result.firstKey : null;
    }

    public SpaceQueryResult querySpaces() {
      SpaceQueryResult result = new SpaceQueryResult();
      // Column 1 is the space key, read by index both here and in the spinner listener.
      result.cursor = VelvitorApp.instance.dbHelper.getReadableDatabase()
          .rawQuery("select order_no as _id, key, name, image_url from spaces where order_no is not null and enabled = 1 order by order_no", null);
      result.found = false;
      while (result.cursor.moveToNext()) {
        // equals is called on the stored key, so a null selectedKey finds no row.
        if (result.cursor.getString(1).equals(selectedKey)) {
          result.position = result.cursor.getPosition();
          result.found = true;
          break;
        }
      }
      // The first key is read before the cursor goes to the UI thread, which moves it from then on.
      if (result.cursor.moveToFirst()) {
        result.firstKey = result.cursor.getString(1);
      }
      // Delivers the cursor to the callback's onProgress, where the spinner adapter takes it.
      notifyProgress(result);
      return result;
    }
  }

  /**
   * Results only ever reach the callback as progress, and the task's own result is always null.
   */
  public static final class TopicSearchTask extends WeakAsyncTask {
    public final String spaceKey;
    public final String query;

    public TopicSearchTask(String spaceKey, String query, WeakAsyncTask.Callback callback) {
      super(callback);
      this.spaceKey = spaceKey;
      this.query = query;
    }

    @Override
    public Object computeResult() throws JSONException {
      String query = this.query;
      String spaceKey = this.spaceKey;
      // Local matches are shown at once; a true first value from the fetch means a second search
      // replaces them.
      Cursor cursor = TopicStore.searchTopics(query, spaceKey);
      notifyProgress(cursor);
      if ((Boolean) TopicStore.fetchTopics(spaceKey, Boolean.FALSE).first) {
        cursor = TopicStore.searchTopics(query, spaceKey);
        notifyProgress(cursor);
      }
      return null;
    }
  }

  /**
   * Reads the current space key and query text at call time. Overlapping tasks can run on the
   * pool, which is why onProgress checks the key.
   */
  public void searchTopics() {
    new TopicSearchTask(spaceKey, searchView.getQuery().toString(), topicSearchCallback).executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public final WeakAsyncTask.Callback topicSearchCallback = new WeakAsyncTask.Callback(this, false) {
    @Override
    public void onProgress(WeakAsyncTask task, Object result) {
      // A late result of the search for a space no longer chosen is dropped.
      if (!((TopicSearchTask) task).spaceKey.equals(spaceKey)) {
        ((Cursor) result).close();
        return;
      }
      // The new cursor goes to the adapter.
      topicAdapter.changeCursor((Cursor) result);
    }

    @Override
    public void onSuccess(WeakAsyncTask task, Object result) {
      // Once the search ends, an empty list shows emptyView instead of the progress bar.
      listView.setEmptyView(emptyView);
      progressBar.setVisibility(View.GONE);
    }
  };

  public final WeakAsyncTask.Callback spaceListCallback = new WeakAsyncTask.Callback(this, false) {
    @Override
    public void onProgress(WeakAsyncTask task, Object result) {
      SpaceQueryResult queryResult = (SpaceQueryResult) result;
      // Spinner and search box appear only when at least one space exists.
      if (queryResult.cursor.getCount() > 0) {
        spaceSpinner.setVisibility(View.VISIBLE);
        spaceAdapter.changeCursor(queryResult.cursor);
        searchView.setVisibility(View.VISIBLE);
      }
      // Position is 0 when the key was not found, which selects the first space.
      spaceSpinner.setSelection(queryResult.position);
    }

    @Override
    public void onSuccess(WeakAsyncTask task, Object result) {
      String key = (String) result;
      // The spinner stays disabled until the space load completes.
      spaceSpinner.setEnabled(true);
      // A non-null key means the remembered space was missing, so topics of the first space are
      // loaded.
      if (key != null) {
        spaceKey = key;
        searchTopics();
      }
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    case REQUEST_CODE_AUTH:
      if (resultCode == Activity.RESULT_OK) {
        // auth done
        new SpaceLoadTask(spaceRepository, spaceKey, false, spaceListCallback).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR);
        if (spaceKey != null) {
          searchTopics();
        }
      } else {
        finish();
      }
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_receive_sharing);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    spaceRepository = new NotificationStatusRepository(VelvitorApp.instance.dbHelper);

    spaceKey = CurrentSpace.getCurrentSpaceKey();

    // spaces
    spaceAdapter = new SpaceListAdapter(this);

    spaceSpinner = (Spinner) findViewById(R.id.space_spinner);
    // Disabled until spaceListCallback.onSuccess enables it.
    spaceSpinner.setEnabled(false);
    spaceSpinner.setAdapter(spaceAdapter);
    spaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is the spaces cursor moved to that row.
        Cursor cursor = (Cursor) spaceAdapter.getItem(position);
        String spaceKey = cursor.getString(1);
        // Selecting the space already shown, as the callback's setSelection does, starts no second
        // search.
        if (!spaceKey.equals(ReceiveSharingActivity.this.spaceKey)) {
          ReceiveSharingActivity.this.spaceKey = spaceKey;
          // Clears the list and shows the progress bar until the new search ends.
          listView.setEmptyView(progressBar);
          topicAdapter.changeCursor(null);
          searchTopics();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // list view
    topicAdapter = new SelectTopicAdapter(this);
    topicAdapter.setFilterQueryProvider(new FilterQueryProvider() {
      @Override
      public Cursor runQuery(CharSequence constraint) {
        // Called for each SearchView text change through the adapter's filter, scoped to the space
        // shown at that moment.
        return TopicStore.searchTopics(constraint, spaceKey);
      }
    });
    progressBar = findViewById(R.id.progress_bar);

    emptyView = findViewById(android.R.id.empty);

    final Intent intent = getIntent();

    listView = (ListView) findViewById(android.R.id.list);
    listView.setEmptyView(progressBar);
    listView.setAdapter(topicAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      @SuppressWarnings("unchecked")
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(ReceiveSharingActivity.this, TopicActivity.class);
        // The clicked row's id is passed as the topic id.
        i.putExtra("topicId", id);

        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
          ArrayList<Uri> uriList = null;
          String action = intent.getAction();
          if (Intent.ACTION_SEND.equals(action)) {
            // A single shared stream is wrapped in a one-element list so both actions yield the
            // same extra type.
            uriList = new ArrayList<Uri>(Collections.singleton((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)));
          } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
          }

          if (uriList != null) {
            // A post takes at most 5 attachments: the rest are dropped and the composer says so.
            if (uriList.size() > 5) {
              uriList = new ArrayList<Uri>(uriList.subList(0, 5));
              i.putExtra("exceededMaxNumOfAttachments", true);
            }
            i.putExtra("attachments", uriList);
          }
        }

        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
          // Shared text goes to the topic screen as the message.
          i.putExtra("message", intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        }
        startActivity(i);
      }
    });

    searchView = (SearchView) findViewById(R.id.search);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to the default handling, since filtering already runs on
        // every change.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        topicAdapter.getFilter().filter(s);
        return true;
      }
    });

    // An account id of -1 means no one is logged in, and the result comes back through
    // onActivityResult.
    if (AccountStore.getMyAccountId() == -1) {
      AppUtils.startLogin(this);
    } else {
      // Preselect shows the stored spaces before the network fetch completes.
      new SpaceLoadTask(spaceRepository, spaceKey, true, spaceListCallback).executeOnExecutor(
          AsyncTask.THREAD_POOL_EXECUTOR);
      // The search starts without waiting for the space list when a current space is already
      // known.
      if (spaceKey != null) {
        searchTopics();
      }

      if (intent.hasExtra(Intent.EXTRA_STREAM)) {
        // TODO handle this
      }

      if (intent.hasExtra(Intent.EXTRA_TEXT)) {
        // TODO handle this
      }
    }
  }
}
