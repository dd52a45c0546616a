package velvitor.android.topic.obtator

import accounts.AccountSuggestionClickListener
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.util.Pair
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.api.WeakAsyncTask
import app.ui.AccountDao
import app.db.AccountDao2
import app.db.CurrentSpace
import members.FetchMembers
import members.MembersAdapter
import members.MembersQueryTextListener
import app.search.AccountQueryProvider
import velvitor.android.R
import velvitor.android.VelvitorApp

class MembersActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var listAdapter: MembersAdapter
    private var topicId: Long = -1
    private lateinit var topicAccountsDao: AccountDao2
    private lateinit var topicDao: AccountDao

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 marks a missing extra; real topic ids are never negative.
        topicId = intent.getLongExtra("topicId", -1)
        // finish() does not return, so setup below still runs for an invalid id; the fetch then
        // uses -1.
        if (topicId < 0) finish()

        setContentView(R.layout.activity_list)

        toolbar = findViewById(R.id.toolbar)
        toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back_white)
            setNavigationOnClickListener { finish() }
            inflateMenu(R.menu.search_only)
            menu.findItem(R.id.menu_search).apply {
                setTitle(R.string.menu_search_members)
                (actionView as SearchView).run {
                    queryHint = getText(R.string.menu_search_members)
                    setOnQueryTextListener(MembersQueryTextListener(this@MembersActivity))
                }
            }
        }
        // Both DAOs are bound to the space that is current when the screen opens; switching spaces
        // later does not rebind them.
        topicAccountsDao = AccountDao2(VelvitorApp.getDbHelper(), CurrentSpace.getCurrentKey())
        topicDao = AccountDao(VelvitorApp.getDbHelper(), CurrentSpace.getCurrentKey())
        listAdapter = MembersAdapter(this, topicAccountsDao).apply {
            p = AccountQueryProvider(1, this@MembersActivity)
        }

        findViewById<ListView>(android.R.id.list).apply {
            adapter = listAdapter
            onItemClickListener = AccountSuggestionClickListener(this@MembersActivity, 1)
        }

        // Members load on a thread pool; progress cursors fill the list as they arrive, and the
        // title is set once loading finishes.
        FetchMembers(topicId, topicAccountsDao, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private val itemClickListener = AdapterView.OnItemClickListener { _, _, _, _ -> }

    /**
     * Initialized before onCreate runs, since property initializers run at construction, so it is
     * ready when the fetch starts.
     */
    private val callback = object : WeakAsyncTask.Callback<FetchMembers, Pair<Long, Int>, Cursor>(this, false) {

        // Each progress cursor replaces the adapter's data.
        override fun onProgress(task: WeakAsyncTask<FetchMembers, Pair<Long, Int>, Cursor>, data: Cursor) = listAdapter.a(data)

        override fun onSuccess(task: WeakAsyncTask<FetchMembers, Pair<Long, Int>, Cursor>, data: Pair<Long, Int>?) {
            // A null result leaves the default toolbar title in place.
            if (data != null) toolbar.setTitle(getString(R.string.menu_topic_member_with_count, data.first, data.second))
        }
    }
}
