/*
 * Shows a searchable list of accounts to filter by, filled from a database cursor. onCreateView
 * builds the binding and attaches the list, switch, scroll and search listeners, and it reruns the
 * query on each change of the shared view model's filter state. runQuery fetches on the IO
 * dispatcher and drops any result that a later query has superseded. It then swaps the adapter's
 * cursor and updates loadedCount and hasMoreResults, which the scroll listener reads to page
 * further. The search listener goes through resetResults, which clears both values before
 * querying.
 */
package app.search

import android.app.Dialog
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.db.CurrentSpace
import app.db.SpaceAccountQueries
import app.db.TopicAccountStore
import filter.FilterViewModel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import velvitor.android.R
import ui.layouts.SelectAccountDialogBinding

class AccountFilterDialog : DialogFragment() {
    val viewModel: FilterViewModel by activityViewModels()
    /**
     * The next space-wide fetch gets this as its first argument, and resetResults sets it back to
     * DEFAULT_OFFSET.
     */
    private var loadedCount = DEFAULT_OFFSET
    /**
     * runQuery sets this after each result, and the scroll listener clears it before paging, so
     * one scroll to the end starts one fetch.
     */
    internal var hasMoreResults = false
    /**
     * The binding is non-null only between onCreateView and onDestroyView, so the query coroutine
     * checks it before touching views.
     */
    private var binding: SelectAccountDialogBinding? = null
    // Counts the queries started, so that only the latest one's result is shown.
    private var queryCount = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view =
            inflater.inflate(
                R.layout.select_account_dialog,
                container,
                false,
            )

        // Looks up a required child view and fails with its resource name when it is missing.
        fun <T : View> requireChildView(id: Int): T =
            view.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

        val listView: ListView = requireChildView(R.id.account_list)
        val botListSwitch: Switch = requireChildView(R.id.bot_inclusion_switch)
        val emptyView: TextView = requireChildView(R.id.empty_view)
        val progressBar: ProgressBar = requireChildView(R.id.progress_bar)
        val searchView: SearchView = requireChildView(R.id.search_view)
        // The layout's root must be a LinearLayout, or this cast throws.
        binding = SelectAccountDialogBinding(view as LinearLayout, listView, botListSwitch, emptyView, progressBar, searchView)

        val adapter = AccountFilterAdapter(requireActivity())
        adapter.filterQueryProvider = AccountQueryProvider(DEFAULT_OFFSET, this)
        binding!!.listView.adapter = adapter

        binding!!.listView.onItemClickListener = AccountItemClickListener(this, adapter)
        binding!!.toggleSwitch.setOnCheckedChangeListener(BotCheckedListener(this))
        binding!!.listView.setOnScrollListener(AccountListScrollListener(this))
        binding!!.searchView.setOnQueryTextListener(AccountQueryListener(this))
        // Each change of the activity-wide filter state reruns the query while this view is alive.
        viewModel.filterState.observe(viewLifecycleOwner) { runQuery() }

        return binding!!.linearLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The custom dialog gets this fragment so it can resize and hide the fragment's dialog.
        return FullWidthDialog(this, requireContext(), theme)
    }

    fun runQuery() {
        binding!!.progressBar.visibility = View.VISIBLE
        val filter = binding!!.searchView.query

        val q = filter?.toString()
        // Each run takes a new number: if two runs get 1 and 2, only the cursor from run 2 reaches
        // the list.
        val query = ++queryCount
        lifecycleScope.launch {
            val cursor: Cursor =
                withContext(Dispatchers.IO) {
                    suspendCoroutine<Cursor> { continuation ->
                        val label = viewModel.filterState.value
                        // The continuation is only resumed when a filter is set.
                        if (label != null) {
                            // A topicId below 1, such as 0, selects the space-wide fetch that
                            // pages with loadedCount; otherwise topic accounts are synced and then
                            // queried.
                            if (label.topicId < 1) {
                                continuation.resume(
                                    SpaceAccountQueries.fetchAccounts(loadedCount, CurrentSpace.getCurrentSpaceKey(), q),
                                )
                            } else {
                                TopicAccountStore.syncTopicAccounts(label.topicId)
                                continuation.resume(
                                    TopicAccountStore.queryTopicAccounts(label.topicId, q, label.botExclusion),
                                )
                            }
                        }
                    }
                }
            // A query started later supersedes this one, even when this one ends last; and with the
            // view gone there is no list to show it in.
            if (query != queryCount || binding == null) return@launch cursor.close()
            (binding!!.listView.adapter as CursorAdapter).changeCursor(cursor)
            if (cursor.count == 0) binding!!.listView.emptyView = binding!!.textView
            val s = binding!!.searchView.query
            // An empty search text adds one extra row, so offset is 1 for an empty query and 0
            // otherwise.
            val offset = if (s != null && s.isEmpty()) 1 else 0
            val baseCount = 100
            // With loadedCount 0 and an empty search, 101 rows give 101 >= 0 + 100 + 1, which is
            // true, and loadedCount becomes 100; the next run needs 201 rows.
            hasMoreResults = cursor.count >= loadedCount + baseCount + offset
            // The next space-wide fetch passes this count as its first argument, so it tracks the
            // number of accounts now shown, without the extra "all accounts" row.
            loadedCount = cursor.count - offset
            binding!!.progressBar.visibility = View.GONE
            binding!!.listView.emptyView = binding!!.textView
        }
    }

    companion object {
        const val DEFAULT_OFFSET = 0

        // Clears the loaded results and starts a fresh query.
        internal fun resetResults(
            dialog: AccountFilterDialog,
        ) {
            // Starting from DEFAULT_OFFSET makes the next space-wide fetch begin at the first
            // account.
            dialog.loadedCount = DEFAULT_OFFSET
            dialog.hasMoreResults = false
            val adapter: CursorAdapter = dialog.binding!!.listView.adapter as CursorAdapter
            // CursorAdapter.changeCursor closes the old cursor, and with no empty view the list
            // stays blank until the new query finishes.
            adapter.changeCursor(null)
            dialog.binding!!.listView.emptyView = null
            dialog.binding!!.textView.visibility = View.GONE
            dialog.runQuery()
        }
    }
}
