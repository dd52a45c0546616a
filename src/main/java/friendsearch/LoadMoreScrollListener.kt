/*
 * Starts the next page when the friend list stops scrolling at its bottom, using the fragment's
 * isSearching flag to hold back repeated triggers.
 */
package friendsearch

import androidx.recyclerview.widget.RecyclerView
import velvitor.android.notifications.FriendsSearchFragment

class LoadMoreScrollListener(private val fragment: FriendsSearchFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Only react once the list can no longer scroll down
        if (fragment.isSearching || recyclerView.canScrollVertically(1)) return

        // ScrollToTopRunnable clears this flag after the next list is submitted.
        fragment.isSearching = true
        if (!fragment.viewModel.hasMore) return
        fragment.viewModel.loadNextPage()
    }
}
