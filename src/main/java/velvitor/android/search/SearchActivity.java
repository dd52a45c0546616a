/*
 * Search screen that turns a FilterState published in the shared FilterViewModel into paged server
 * searches. Submitting a keyword, or changing a filter option, publishes a new FilterState, and
 * the observer resets paging and starts a SearchTask. On a background thread the task posts the
 * query, caches the matched posts in SQLite, and reports a cursor over them through onProgress. It
 * then records the keyword and returns a refreshed recent-keyword cursor through onSuccess.
 * Scrolling to the bottom requests the next page from the current offset, and loading stops
 * overlapping requests.
 */
package velvitor.android.search;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import dao.TopicDao;
import app.db.CurrentSpace;
import app.search.AccountFilterDialog;
import app.search.FromDateConsumer;
import app.search.AttachmentCheckedListener;
import app.search.OptionDismissListener;
import app.search.OptionFocusChangeListener;
import app.search.OptionItemClickListener;
import app.search.SearchQueryProvider;
import app.search.ToDateConsumer;
import app.search.TopicFilterAdapter;
import filter.FilterState;
import searchmodel.SearchResultAdapter;
import filter.FilterViewModel;
import app.store.PostStore;
import app.main.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.main.MainActivity;
import velvitor.android.search.option.DatePickerLayout;
import velvitor.android.search.option.DropdownClickListener;
import velvitor.android.search.option.OptionLayout;
import velvitor.android.topic.AroundPostActivity;

public class SearchActivity extends AppCompatActivity {
  /**
   * The first page starts at 0. SearchTask clears search_result only at offset 0 and sends no
   * "start" parameter for it.
   */
  public static final int START_OFFSET = 0;

  public FilterViewModel viewModel;
  public SearchView searchView;
  public ProgressBar progressBar;
  public TextView messageText;
  public SearchResultAdapter resultAdapter;
  public ListView resultListView;
  /**
   * The server's total match count from the latest accepted page. Paging stops once offset reaches
   * it.
   */
  public int totalCount = 0;
  /**
   * The number of result rows loaded so far, which is also the start index of the next page
   * request.
   */
  public int offset = 0;
  /**
   * The offset of the request currently expected. onProgress drops results from tasks whose offset
   * differs, so an old page is ignored after a reset.
   */
  public int pendingOffset;
  /**
   * True while a SearchTask is running. It blocks further page requests and is cleared in
   * onSuccess or onError.
   */
  public boolean loading;
  /**
   * Created lazily on the first show and reused each time after that.
   */
  public Animator fadeAnimator;

  /**
   * Backs the recent-keyword list with the 20 most recently used keywords. Its cursor is replaced
   * after a search and after a clear.
   */
  public SimpleCursorAdapter recentKeywordAdapter;
  public ListView recentKeywordListView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);

    viewModel = new ViewModelProvider(this).get(FilterViewModel.class);
    searchView = (SearchView) findViewById(R.id.search_view);
    // Each newly published FilterState either falls back to the recent-keyword view or starts a
    // fresh search from offset 0.
    viewModel.filterState.observe(this, new Observer() {
      @Override
      public void onChanged(Object o) {
        FilterState q = (FilterState) o;

        TextView textView = (TextView) findViewById(R.id.account_name_label);
        // An account id of 0 or more shows the account name; a negative id means no account is
        // chosen and shows the all-accounts label.
        if (q.account.id >= 0) {
          textView.setText(q.account.fullName);
        } else {
          textView.setText(getResources().getString(R.string.label_search_all_accounts));
        }

        // No keyword, no account above 0, no attachment filter and no dates means there is nothing
        // to search, so the recent keywords are shown instead. The topic is not checked here.
        if (q.keyword.length() == 0 && q.account.id < 1 && !q.hasAttachments && q.from == null && q.to == null) {
          updateMessage();
          return;
        }

        // Resetting offset and pendingOffset together makes onProgress accept only this task's
        // page. Any in-flight task for an older FilterState or offset is discarded there.
        loading = true;
        offset = START_OFFSET;
        pendingOffset = offset;
        progressBar.setVisibility(View.VISIBLE);
        messageText.setText("");
        recentKeywordListView.setVisibility(View.GONE);
        // Clears the old results so the previous search does not stay visible while the new one
        // loads.
        resultAdapter.changeCursor(null);
        new SearchTask(offset, q, searchCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    });

    findViewById(R.id.back_button).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity and finishes the activities above
                // it instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
              }
            });

    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    messageText = (TextView) findViewById(R.id.message_text);

    resultAdapter = new SearchResultAdapter(this);

    resultListView = (ListView) findViewById(R.id.list_view);
    resultListView.setAdapter(resultAdapter);
    resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(SearchActivity.this, AroundPostActivity.class);
        // The row id is p._id from the result query, so it is the clicked post's id.
        intent.putExtra("postId", l);
        intent.putExtra("entrypoint_tab", AppEvent.EntryPointTab.Search);
        startActivity(intent);
      }
    });
    resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int first, int visible, int total) {
        // A page is fetched only when none is loading, a filter exists, more results remain, and
        // the last row is on screen. For example, with first=15, visible=5 and total=20 the last
        // row is showing, and with totalCount 45 and offset 40 the request goes ahead; at offset
        // 45 it stops.
        if (loading || viewModel.filterState.getValue() == null || offset >= totalCount
                || total != first + visible) {
          return;
        }
        loading = true;
        // pendingOffset is set to the requested start so onProgress will accept this page.
        pendingOffset = offset;
        new SearchTask(pendingOffset, (FilterState) viewModel.filterState.getValue(), searchCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    });

    LayoutInflater inflater = getLayoutInflater();
    View header = inflater.inflate(R.layout.recent_search_header, null);
    header.findViewById(R.id.delete_button).setOnClickListener(new ClearButtonListener(this));

    // The same top-20 query is run again after a search and after a clear, keeping the list order
    // consistent.
    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
    Cursor c = db.rawQuery(
            "select rowid as _id, keyword from search_keywords order by used desc limit 20", null);
    recentKeywordAdapter = new SimpleCursorAdapter(
            this, android.R.layout.simple_list_item_1, c,
            new String[] { "keyword" }, new int[] { android.R.id.text1 }, 0);

    recentKeywordListView = (ListView) findViewById(R.id.recent_keyword_list_view);
    // The header holds the clear button and must be added before setAdapter; it is not
    // selectable, so item clicks come only from keyword rows.
    recentKeywordListView.addHeaderView(header, null, false);
    recentKeywordListView.setAdapter(recentKeywordAdapter);
    recentKeywordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only item views are TextViews; the header row is not selectable.
        String text = ((TextView) view).getText().toString();
        // Passing true submits the query, which goes through onQueryTextSubmit and starts a search
        // for the tapped keyword.
        searchView.setQuery(text, true);
      }
    });

    // wire the search option panel
    final OptionLayout layout = (OptionLayout) findViewById(R.id.option_layout);
    layout.activity = this;
    layout.searchView = (SearchView) findViewById(R.id.search_view);
    // ViewModelProvider returns the same instance for the same owner and class, so the panel
    // writes filters to the same LiveData the observer above watches.
    layout.loader = new ViewModelProvider(this).get(FilterViewModel.class);
    layout.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    layout.adapter = new TopicFilterAdapter(this);
    layout.adapter.setFilterQueryProvider(new SearchQueryProvider());
    View topicLayout = layout.findViewById(R.id.topic_layout);
    TextView topicNameLabel = (TextView) layout.findViewById(R.id.topic_name_label);
    layout.searchInput = (AutoCompleteTextView) layout.findViewById(R.id.topic_text);
    topicLayout.setOnClickListener(new DropdownClickListener(layout, topicLayout));
    layout.searchInput.setOnDismissListener(new OptionDismissListener(layout));
    layout.searchInput.setOnFocusChangeListener(new OptionFocusChangeListener(layout, topicLayout));
    layout.searchInput.setAdapter(layout.adapter);
    layout.searchInput.setOnItemClickListener(new OptionItemClickListener(layout, topicNameLabel));
    ((CompoundButton) layout.findViewById(R.id.attachment_switch))
            .setOnCheckedChangeListener(new AttachmentCheckedListener(layout));
    DatePickerLayout fromLayout = (DatePickerLayout) layout.findViewById(R.id.from_layout);
    DatePickerLayout toLayout = (DatePickerLayout) layout.findViewById(R.id.to_layout);
    // Both date pickers start from the current moment. The consumers receive the dates the user
    // picks.
    Date now = new Date();
    toLayout.bindDate(now, new ToDateConsumer(layout));
    fromLayout.bindDate(now, new FromDateConsumer(layout));
    // Taps on the panel background hide it.
    layout.setOnClickListener(new HideLayoutListener(layout));

    // Passing false fills in any query handed over by the caller without submitting it, so no
    // search starts until the user submits.
    searchView.setQuery(getIntent().getCharSequenceExtra("query"), false);
    searchView.setIconified(false);
    searchView.setQueryHint(getText(R.string.hint_search));
    searchView.setSubmitButtonEnabled(true);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        MutableLiveData<FilterState> mutableQuery = viewModel.filterState;
        FilterState current = mutableQuery.getValue();
        // On submit, copy the current query with the submitted keyword; publishing it starts the
        // search through the observer. Every other field is kept from current.
        mutableQuery.setValue(current != null
                ? current.copy(s, current.topicId, current.account, current.botExclusion, current.hasAttachments, current.to, current.from)
                : null);
        // Returning false leaves SearchView's default submit handling in place.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        // Any edit returns to the recent-keyword view and hides old results. The typed text is
        // kept in the view model as lastInputKeyword.
        updateMessage();
        viewModel.lastInputKeyword = s;
        return false;
      }
    });

    searchView.setOnCloseListener(new CloseQueryListener());

    findViewById(R.id.option_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (layout.getVisibility() == View.VISIBLE) {
          layout.setVisibility(View.INVISIBLE);
        } else {
          // The animator is built once, then restarted on each show.
          if (fadeAnimator == null) {
            fadeAnimator = AppUtils.createShowAnimator(layout);
          }
          fadeAnimator.start();
          layout.setVisibility(View.VISIBLE);
        }
      }
    });

    findViewById(R.id.account_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An existing dialog fragment found by tag is shown again instead of adding a second one.
        AccountFilterDialog dialog = (AccountFilterDialog) getSupportFragmentManager().findFragmentByTag("ACCOUNT_FILTER_DIALOG");
        if (dialog == null) {
          new AccountFilterDialog().show(getSupportFragmentManager(), "ACCOUNT_FILTER_DIALOG");
        } else {
          dialog.requireDialog().show();
        }
      }
    });
  }

  /**
   * Chooses between the empty-keyword message and the recent list depending on whether the adapter
   * has rows. Every call hides the result list.
   */
  public void updateMessage() {
    if (recentKeywordAdapter.isEmpty()) {
      messageText.setText(R.string.message_keyword_empty);
      recentKeywordListView.setVisibility(View.GONE);
    } else {
      messageText.setText("");
      recentKeywordListView.setVisibility(View.VISIBLE);
    }
    resultListView.setVisibility(View.GONE);
  }

  @Override
  public void onStop() {
    // Removing the dialog here means the next tap creates a new one. commitAllowingStateLoss
    // avoids the exception a normal commit throws once state has been saved.
    AccountFilterDialog dialog = (AccountFilterDialog) getSupportFragmentManager().findFragmentByTag("ACCOUNT_FILTER_DIALOG");
    if (dialog != null) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.remove(dialog);
      transaction.commitAllowingStateLoss();
    }
    super.onStop();
  }

  /**
   * Receives a SearchTask's outcome on the activity side. onProgress carries the result page, and
   * onSuccess carries the recent-keyword cursor returned by computeResult.
   */
  public final WeakAsyncTask.Callback searchCallback = new WeakAsyncTask.Callback(this, false) {
    @Override
    public void onSuccess(WeakAsyncTask task, Object result) {
      Cursor c = (Cursor) result;
      // computeResult returns null when the keyword is empty, so the recent list then keeps its
      // current cursor.
      if (c != null) {
        recentKeywordAdapter.changeCursor(c);
      }
      progressBar.setVisibility(View.GONE);
      // Clearing loading lets the scroll listener request the next page.
      loading = false;
    }

    @Override
    public void onError(WeakAsyncTask task, Exception e) {
      super.onError(task, e);
      progressBar.setVisibility(View.GONE);
      loading = false;
    }

    @Override
    public void onProgress(WeakAsyncTask task, Object result) {
      SearchResult r = (SearchResult) result;
      SearchTask t = (SearchTask) task;
      // Results are dropped unless they match both the expected offset and the very same
      // FilterState object. For example, if a page at offset 20 is loading and a new query resets
      // pendingOffset to 0, the old task's 20 no longer matches and its cursor is never shown.
      if (t.offset != pendingOffset || t.condition != viewModel.filterState.getValue()) {
        return;
      }
      totalCount = r.count;
      // r.offset is the number of rows now in the result query, so the next scroll asks the server
      // to start there.
      offset = r.offset;
      if (totalCount == 0) {
        messageText.setText(R.string.message_search_not_found);
      } else {
        String s = viewModel.filterState.getValue() == null ? "" : ((FilterState) viewModel.filterState.getValue()).keyword;
        // The keyword is quoted so characters like '.' or '*' are matched literally when results
        // are highlighted, ignoring case.
        resultAdapter.keywordPattern = Pattern.compile(Pattern.quote(s), Pattern.CASE_INSENSITIVE);
        resultAdapter.changeCursor(r.cursor);
        resultListView.setVisibility(View.VISIBLE);
      }
    }
  };

  /**
   * Runs one search page off the main thread. It posts the filter to the server and caches the
   * matched posts, then reports a SearchResult through notifyProgress. Its return value is the
   * refreshed recent-keyword cursor, or null.
   */
  public static final class SearchTask extends WeakAsyncTask {
    public final FilterState condition;
    public final int offset;

    public SearchTask(int offset, FilterState condition, Callback callback) {
      super(callback);
      this.condition = condition;
      this.offset = offset;
    }

    @Override
    public Object computeResult() throws JSONException {
      SearchResult result = new SearchResult();

      String spaceKey = CurrentSpace.getCurrentSpaceKey();
      FilterState c = condition;
      String keyword = c.keyword;
      long topicId = c.topicId;
      long accountId = c.account.id;

      JSONObject param = new JSONObject();
      param.put("spaceKey", spaceKey);
      param.put("q", keyword);
      param.put("botExclusion", c.botExclusion);
      // Topic, account, attachment and start parameters are sent only when set. A topic or account
      // id of 0 or less means no filter on it.
      if (topicId > 0) param.put("topicIds", topicId);
      if (accountId > 0) param.put("accountIds", accountId);
      if (c.hasAttachments) param.put("hasAttachments", true);
      if (offset > 0) param.put("start", offset);

      Date fromDate = c.from;
      Date toDate = c.to;

      if (fromDate != null || toDate != null) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

        if (fromDate != null) {
          param.put("from", AppUtils.formatDate(dateFormat, fromDate));
        }
        if (toDate != null) {
          // The upper bound sent is one calendar day after the chosen to date.
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(toDate);
          calendar.add(Calendar.DATE, 1);
          param.put("to", AppUtils.formatDate(dateFormat, calendar.getTime()));
        }
      }

      JSONObject response = VelvitorApi.requestJson(
              "POST", "/api/v3/search/posts", param, VelvitorApi.jsonParser);

      // A topic or account id of -1 is reported as All in the analytics event; any other id is
      // reported as a specific topic or account.
      AppEvent.MessageSearched.MessageSearchedTopic t =
              (topicId == -1 ? AppEvent.MessageSearched.MessageSearchedTopic.All :
                      AppEvent.MessageSearched.MessageSearchedTopic.Topic);

      AppEvent.MessageSearched.MessageSearchedAccount a =
              accountId == -1 ? AppEvent.MessageSearched.MessageSearchedAccount.All :
                      AppEvent.MessageSearched.MessageSearchedAccount.Account;

      Date toD = c.to;
      Date fromD = c.from;

      new AppEvent.MessageSearched(
              c.keyword.length() > 0, t, c.botExclusion, a, response.getInt("count"), c.hasAttachments,
              (fromD != null ? AppUtils.formatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH), fromD) : null),
              (toD != null ? AppUtils.formatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH), toD) : null)
      );

      SQLiteDatabase sqliteDB = VelvitorApp.instance.dbHelper.getWritableDatabase();

      // Everything written below is one transaction. A JSON or database failure skips
      // setTransactionSuccessful, so endTransaction rolls back all writes.
      sqliteDB.beginTransaction();
      try {
        // A new search starts from an empty search_result table, while later pages append their
        // post ids to it.
        if (offset == 0) {
          sqliteDB.execSQL("delete from search_result");
        }
        int count = response.getInt("count");
        if (count > 0) {
          TopicDao.ensureSpace(sqliteDB, spaceKey);
          JSONArray posts = response.getJSONArray("posts");
          int length = posts.length();
          ArrayList<JSONObject> cachedPosts = new ArrayList<JSONObject>(length);
          for (int i = 0; i < length; i++) {
            cachedPosts.add(posts.getJSONObject(i));
          }
          // Post topics are saved first, then the posts, then the topic records are updated using
          // the order map that savePostTopics returns.
          HashMap topicOrder =
                  TopicDao.savePostTopics(sqliteDB, cachedPosts);
          PostStore.savePosts(sqliteDB, cachedPosts, true);
          TopicDao.updateTopics(sqliteDB, spaceKey, topicOrder);

          // The compiled statement is reused for each post id. These ids decide which cached posts
          // the cursor below returns.
          SQLiteStatement stmt = sqliteDB.compileStatement(
                  "insert into search_result(post_id) values(?)");
          for (int i = 0; i < length; i++) {
            long postId = posts.getJSONObject(i).getLong("id");
            stmt.bindLong(1, postId);
            stmt.executeInsert();
          }
        }
        // result.count is set only after the writes succeed. A count of 0 writes nothing, but a
        // first page still clears search_result.
        sqliteDB.setTransactionSuccessful();
        result.count = count;
      } finally {
        sqliteDB.endTransaction();
      }

      sqliteDB = VelvitorApp.instance.dbHelper.getReadableDatabase();
      // Selects every post listed in search_result, newest id first, with its author and topic.
      // The extra columns flag content fields, attachments and an edit, meaning updated_at is more
      // than 30000 after created_at. For direct-message topics the DM account's name replaces the
      // topic name.
      Cursor c2 = sqliteDB.rawQuery(
              "select " +
                      "p._id as _id, " +
                      "p.contents_title, " +
                      "p.contents_text, " +
                      "exists (" +
                      "select * from post_contents_fields f where f.post_id = p._id" +
                      "), " +
                      "a._id as account_id, " +
                      "a.full_name, " +
                      "a.image_url, " +
                      "exists (" +
                      "select * from post_attachments att where att.post_id = p._id" +
                      "), " +
                      "(p.updated_at - p.created_at) > 30000, " +
                      "p.notification, " +
                      "p.created_at, " +
                      "p.topic_id, " +
                      "case when t.dm_account_id is null then t.name else dma.full_name end " +
                      "from posts p " +
                      "inner join topics t on t._id = p.topic_id " +
                      "inner join accounts a on a._id = p.account_id " +
                      "left outer join accounts dma on dma._id = t.dm_account_id " +
                      "where exists (select post_id from search_result where post_id = p._id) " +
                      "order by p._id desc", null);
      result.cursor = c2;
      // Because earlier pages stay in search_result, this count grows from page to page, for
      // example 20 rows after the first page and 40 after the second.
      result.offset = c2.getCount();
      // The page is handed over before the keyword is recorded, so results can appear before the
      // keyword is saved.
      notifyProgress(result);

      // Only a non-empty keyword is recorded in search_keywords. The top-20 list is then read
      // again and returned for onSuccess to display.
      if (keyword.length() > 0) {
        sqliteDB = VelvitorApp.instance.dbHelper.getWritableDatabase();
        sqliteDB.execSQL("insert or replace into search_keywords(keyword) values(?)",
                new String[]{keyword});

        sqliteDB = VelvitorApp.instance.dbHelper.getReadableDatabase();
        return sqliteDB.rawQuery(
                "select rowid as _id, keyword from search_keywords order by used desc limit 20", null);
      }

      return null;
    }
  }

  /**
   * Holds one page outcome: the server's total count, a cursor over all cached result rows, and
   * that cursor's row count, which is used as the next offset.
   */
  public static final class SearchResult {
    public int count;
    public Cursor cursor;
    public int offset;
  }
}
