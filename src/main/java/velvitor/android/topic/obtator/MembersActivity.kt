/*
 * Shows one topic's members in a searchable list and hands the picked member's name back to the
 * caller. onCreate reads the topic id, builds the toolbar search, the DAOs and the adapter, then
 * starts OnlineCountLoader with the OnlineCountResult callback. The loader's progress cursor
 * replaces the adapter's cursor, and its final pair of counts becomes the toolbar title. The
 * callback reads listAdapter and toolbar, so the loader must start only after both are assigned.
 */
package velvitor.android.topic.obtator

import android.content.Intent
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
import app.db.AccountDao
import app.db.TopicAccountDao
import app.db.CurrentSpace
import obtator.MembersSearchListener
import obtator.TopicMembersAdapter
import obtator.OnlineCountLoader
import app.search.AccountQueryProvider
import velvitor.android.R
import velvitor.android.VelvitorApp

class MembersActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_FLAG = 0
    }

    private lateinit var toolbar: Toolbar
    lateinit var listAdapter: TopicMembersAdapter
    @JvmField
    var topicId: Long = -1
    lateinit var topicAccountsDao: TopicAccountDao
    private lateinit var topicDao: AccountDao

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields -1, so the screen closes before any view is built; an id of 0 is
        // still accepted.
        topicId = intent.getLongExtra("topicId", -1)
        if (topicId < 0) {
            finish()
            return
        }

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
                    setOnQueryTextListener(MembersSearchListener(this@MembersActivity))
                }
            }
        }
        // Both DAOs are bound to whichever space key is current when the screen is created.
        topicAccountsDao = TopicAccountDao(VelvitorApp.instance.dbHelper, CurrentSpace.getCurrentSpaceKey())
        topicDao = AccountDao(VelvitorApp.instance.dbHelper, CurrentSpace.getCurrentSpaceKey())
        listAdapter = TopicMembersAdapter(this, topicAccountsDao).apply {
            // Search filtering goes through AccountQueryProvider instead of the adapter's own
            // default query.
            filterQueryProvider = AccountQueryProvider(1, this@MembersActivity)
        }

        findViewById<ListView>(android.R.id.list).apply {
            adapter = listAdapter
            // A picked member goes back to the topic screen (request code 5), which mentions them.
            onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                val name = (parent.getItemAtPosition(position) as Cursor).getString(1)
                // The name is read from column 1 of the clicked cursor row and travels in the
                // result under "accountName".
                setResult(RESULT_OK, Intent().putExtra("accountName", name))
                finish()
            }
        }

        // The callback property is declared below onCreate, but property initializers run during
        // construction, so it is already set here. THREAD_POOL_EXECUTOR lets the loader run in
        // parallel rather than queue behind other AsyncTasks.
        OnlineCountLoader(topicId, topicAccountsDao, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private val itemClickListener = AdapterView.OnItemClickListener { _, _, _, _ -> }

    private val callback = OnlineCountResult()

    inner class OnlineCountResult : WeakAsyncTask.Callback<Cursor, Pair<Int, Int>>(this@MembersActivity, false) {

        // changeCursor swaps in each new cursor and closes the one it replaces.
        override fun onProgress(task: WeakAsyncTask<*, *>?, data: Cursor) = listAdapter.changeCursor(data)

        override fun onSuccess(task: WeakAsyncTask<*, *>?, data: Pair<Int, Int>?) {
            // A null pair leaves the title unchanged; otherwise the pair's two values fill the
            // format string in order.
            if (data != null) toolbar.setTitle(getString(R.string.menu_topic_member_with_count, data.first, data.second))
        }
    }
}
