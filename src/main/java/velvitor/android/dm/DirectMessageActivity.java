/*
 * Shows the user's direct-message partners and searches accounts through the server, with paged
 * loading as the list is scrolled. Submits, resumes, list taps on the footer and direct-message
 * post events all go through searchDirectMessages, which starts a DirectMessageLoader on the
 * thread pool. An empty query publishes the local list at once, then syncs messages with the
 * server and republishes if anything changed. A non-empty query fetches a page of accounts, stores
 * them and publishes a cursor over all ids gathered so far. The loader reports back through
 * loadCallback, and the loading flag keeps more than one load from starting through these paths at
 * a time.
 */
package velvitor.android.dm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.api.PostReceiver;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import app.chat.model.DirectMessage;
import app.db.AccountStore;
import app.db.CurrentSpace;
import app.db.DirectMessageDao;
import app.db.TopicStore;
import app.main.AppUtils;

import account.AccountDao;

import dao.TopicDao;

import dm.DirectMessageAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.main.MainActivity;
import velvitor.android.topic.TopicActivity;
import velvitor.android.view.MainMenuLayout;

public class DirectMessageActivity extends AppCompatActivity {

    public static final int DEFAULT_ID = 0;

    public View loadingView;
    public View footerProgress;
    public TextView footerSearchText;
    public TextView emptyView;

    public SearchView searchView;

    public InputMethodManager inputMethodManager;

    public ListView listView;
    public DirectMessageAdapter adapter;
    public DirectMessageDao dbHelper;

    public MainMenuLayout mainMenuLayout;

    /**
     * Ids of accounts found so far by the current search, stored as strings; the loader appends to
     * its own copy, taken back here on the UI thread while the query is unchanged, so the list
     * grows across pages until the query text changes.
     */
    public final ArrayList accountIds = new ArrayList();

    public boolean loading;
    public boolean reachedEnd;

    public final PostReceiver broadcastManager = new PostReceiver(this);

    /**
     * Callback shared by every loader this screen starts.
     */
    public final WeakAsyncTask.Callback loadCallback = new WeakAsyncTask.Callback(this, false) {

        @Override
        public void onProgress(WeakAsyncTask task, Object value) {
            DirectMessageResult progress = (DirectMessageResult) value;
            DirectMessageLoader loader = (DirectMessageLoader) task;
            // Ids are copied back only while the loader's query still matches the search box, so a
            // loader started for older text cannot overwrite ids gathered for newer text.
            if (loader.query.contentEquals(searchView.getQuery())) {
                accountIds.clear();
                accountIds.addAll(loader.accountIds);
            }
            // A null progress clears the list; a non-null hasUnreads also updates the menu's
            // unread marker, while null leaves that marker as it is.
            if (progress == null) {
                adapter.changeCursor(null);
            } else if (progress.hasUnreads != null) {
                mainMenuLayout.setDmUnreads(progress.hasUnreads);
                adapter.changeCursor(progress.cursor);
            } else {
                adapter.changeCursor(progress.cursor);
            }
        }

        @Override
        public void onSuccess(WeakAsyncTask task, Object result) {
            // The loader returns TRUE when the server's last page has been seen and FALSE for an
            // empty-query load, which is never paged.
            reachedEnd = (Boolean) result;
        }

        @Override
        public void onFinished(WeakAsyncTask task) {
            // Clearing loading here is what lets searchDirectMessages and the scroll listener
            // start the next load; the empty view, detached while text was typed, comes back as
            // well.
            loading = false;
            loadingView.setVisibility(View.GONE);
            searchView.setEnabled(true);

            footerProgress.setVisibility(View.GONE);
            listView.setEmptyView(emptyView);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_direct_message);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        inputMethodManager = (InputMethodManager) getSystemService
                (Context.INPUT_METHOD_SERVICE);

        this.mainMenuLayout = (MainMenuLayout) findViewById(R.id.main_menu_layout);
        this.mainMenuLayout.attach(this);

        this.emptyView = (TextView) findViewById(R.id.empty);
        this.loadingView = findViewById(R.id.loading_progress);

        // The footer holds the paging spinner and the prompt that runs a server search for the
        // typed text.
        View footerView = getLayoutInflater().inflate(R.layout.dm_list_footer, null);
        this.footerProgress = footerView.findViewById(R.id.progress_bar);
        this.footerSearchText = (TextView) footerView.findViewById(R.id.search_text);

        dbHelper = new DirectMessageDao(VelvitorApp.instance.dbHelper);
        adapter = new DirectMessageAdapter(this, dbHelper);
        // The filter runs a local name search with no id restriction, so typing narrows the list
        // from the database before any server search.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence name) {
                return dbHelper.searchAccounts(CurrentSpace.getCurrentSpaceKey(), name, null);
            }
        });

        listView = (ListView) findViewById(android.R.id.list);
        this.searchView = (SearchView) findViewById(R.id.search);

        this.listView.addFooterView(footerView);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The footer row sits past the adapter's items and loads more results
                if (position >= adapter.getCount()) {
                    searchDirectMessages(searchView.getQuery());
                    return;
                }

                Object o = adapter.getItem(position);
                // With no topic id on the row, the topic screen gets the account name instead.
                DirectMessage dm = dbHelper.readDirectMessageAccount((Cursor) o);

                Intent intent = new Intent(DirectMessageActivity.this, TopicActivity.class);

                if (dm.topicId == null) {
                    intent.putExtra("accountName", dm.name);
                } else {
                    intent.putExtra("topicId", dm.topicId);
                }
                intent.putExtra("entrypoint_tab", AppEvent.EntryPointTab.DirectMessage);
                startActivity(intent);
            }
        });

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts only after a search has gathered ids, when the last row is visible
                // and the list has at least 100 rows; the total includes the footer, so 99 account
                // rows plus the footer, with 90 first visible and 10 visible, gives 90 + 10 == 100
                // and triggers a load.
                if (!reachedEnd && !loading && !accountIds.isEmpty() &&
                        firstVisibleItem + visibleItemCount == totalItemCount &&
                        totalItemCount >= 100) {

                    loading = true;
                    footerProgress.setVisibility(View.VISIBLE);
                    CharSequence query = searchView.getQuery();

                    // The loader copies the current ids, so the next page request is made with the
                    // count already gathered.
                    new DirectMessageLoader(dbHelper, query.toString(), accountIds, loadCallback)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                searchDirectMessages(queryText);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any text change drops gathered ids, so the next search starts counting from
                // zero.
                accountIds.clear();

                // Empty text shows the no-messages empty view; other text hides it, because local
                // filter results may be empty until a server search has run.
                if (newText == null || newText.isEmpty()) {
                    footerSearchText.setVisibility(View.GONE);
                    emptyView.setText(R.string.message_no_direct_messages);
                    listView.setEmptyView(emptyView);
                } else {
                    footerSearchText.setVisibility(View.VISIBLE);
                    footerSearchText.setText(getString(R.string.message_search, newText));

                    emptyView.setVisibility(View.GONE);
                    listView.setEmptyView(null);
                }

                adapter.getFilter().filter(newText);
                return true;
            }
        });

        // A direct-message post re-runs the search with the current text, and the menu layout's
        // own listener is registered on the same receiver.
        PostReceiver.PostListener[] postListeners = {new PostReceiver.PostListener() {
            @Override
            public void onPost(PostReceiver.PostEvent event) {
                if (event.dm) {
                    searchDirectMessages(searchView.getQuery());
                }
            }
        }, this.mainMenuLayout.getPostReceiver()};
        broadcastManager.register(postListeners);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        broadcastManager.unregister();
    }

    @Override
    public final void onResume() {
        super.onResume();
        broadcastManager.resume();
        // Every resume re-runs the search with the current query text, subject to the loading
        // guard.
        if (mainMenuLayout != null && AccountStore.getMyAccountId() != -1) {
            mainMenuLayout.loadSpaces(false);
        }
        searchDirectMessages(searchView.getQuery());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for every item means no selection reaches the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(67108864);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Calls made while a load is running are ignored; otherwise paging is re-armed and the search
     * box stays disabled until onFinished.
     */
    public final void searchDirectMessages(CharSequence filter) {
        if (!loading) {
            this.reachedEnd = false;
            this.loading = true;

            loadingView.setVisibility(View.VISIBLE);
            footerSearchText.setVisibility(View.GONE);
            searchView.setEnabled(false);

            new DirectMessageLoader(dbHelper, filter.toString(), accountIds, loadCallback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

            emptyView.setText(R.string.message_no_friends);
            inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }


    /**
     * Holds one published list state; hasUnreads null means the unread marker is left unchanged.
     */
    public static final class DirectMessageResult {
        public Cursor cursor;
        public Boolean hasUnreads;
    }

    public static final class DirectMessageLoader extends WeakAsyncTask {

        public final String query;
        public final DirectMessageDao database;
        public final List<String> accountIds;

        public final boolean localOnly = false;

        public DirectMessageLoader(DirectMessageDao dbHelper, String query, ArrayList accountIds, Callback callback) {
            super(callback);
            this.query = query;
            this.accountIds = new ArrayList<String>(accountIds);
            this.database = dbHelper;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            String spaceKey = CurrentSpace.getCurrentSpaceKey();

            // Empty query: the local list is published first so the screen fills without waiting
            // for the network.
            if (TextUtils.isEmpty(query) || localOnly) {

                Cursor cursor = database.searchAccounts(spaceKey, null, null);

                DirectMessageActivity.DirectMessageResult result = new DirectMessageActivity.DirectMessageResult();
                result.cursor = cursor;
                result.hasUnreads = null;  // Null will not update unread status
                notifyProgress(result);

                if (AppUtils.isOnline()) {
                    VelvitorApi.ApiResult dmResult = VelvitorApi.getWithEtag("/api/v2/messages?spaceKey=".concat(spaceKey));
                    // A not-modified response skips the sync, leaves hasUnreads null and publishes
                    // no second cursor; after a sync, a returned count above zero sets the unread
                    // marker.
                    boolean updated = !dmResult.isNotModified();
                    Boolean hasUnreads;

                    // The sync and the topic selection commit together; endTransaction in finally
                    // rolls back when setTransactionSuccessful was not reached, for example after
                    // a parse error.
                    database.getWritableDatabase().beginTransaction();
                    List topics;

                    try {
                        if (updated) {
                            hasUnreads = (DirectMessageDao.syncDirectMessages(database.getWritableDatabase(), spaceKey, dmResult.getBody()) > 0);
                        } else {
                            hasUnreads = null;
                        }

                        topics = TopicDao.selectTopicsToSync(database.getWritableDatabase(), spaceKey, 3);
                        database.getWritableDatabase().setTransactionSuccessful();
                    } finally {
                        database.getWritableDatabase().endTransaction();
                    }

                    if (updated) {
                        cursor = database.searchAccounts(spaceKey, null, null);

                        result = new DirectMessageActivity.DirectMessageResult();
                        result.cursor = cursor;
                        result.hasUnreads = hasUnreads;
                        notifyProgress(result);
                    }

                    // Topic updates are fetched after the transaction has ended.
                    TopicStore.fetchTopicUpdates(topics);
                }
                return Boolean.FALSE;

            } else {
                String text = query.toString();

                // The first request sends 0; after one page of 100 ids has been gathered the next
                // request sends 100.
                JSONObject response = VelvitorApi.searchFriends(accountIds.size(), spaceKey, text);

                JSONArray accounts = response.getJSONArray("accounts");
                List<JSONObject> accountList = VelvitorApi.toAccountList(accounts);

                ArrayList newAccountIds = new ArrayList(accounts.length());

                final int myAccountId = AccountStore.getMyAccountId();

                // The user's own account is left out of the ids but still saved below.
                for (JSONObject json : accountList) {
                    int accountId = json.getInt("id");
                    if (accountId != myAccountId) {
                        newAccountIds.add(String.valueOf(accountId));
                    }
                }

                // Accounts and status profiles are stored before the cursor query so that
                // searchAccounts can find the new rows.
                SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    AccountDao.saveAccounts(db, accountList);
                    AccountDao.saveAccountStatusProfiles(db, VelvitorApi.toJsonObjectList(accounts));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                accountIds.addAll(newAccountIds);
                // No ids at all publishes an empty result and stops paging.
                if (accountIds.isEmpty()) {
                    notifyProgressEmpty();
                    return Boolean.TRUE;
                } else {
                    // The cursor is limited to the query and to the ids gathered across all pages
                    // so far.
                    Cursor cursor = database.searchAccounts(spaceKey, query, accountIds);

                    DirectMessageResult result = new DirectMessageResult();
                    result.cursor = cursor;
                    result.hasUnreads = null;  // Null will not update unread status
                    notifyProgress(result);
                    // A page of fewer than 100 accounts from the server is the last; the user's own
                    // account, left out of the ids, still counts towards the page.
                    return Boolean.valueOf(accounts.length() < 100);
                }
            }
        }
    }
}
