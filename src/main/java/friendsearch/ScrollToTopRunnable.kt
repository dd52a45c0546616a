package friendsearch

import androidx.recyclerview.widget.RecyclerView
import velvitor.android.notifications.FriendsSearchFragment

class ScrollToTopRunnable(
    private val uiState: FriendsSearchViewModel.UIState,
    private val recyclerView: RecyclerView,
    private val fragment: FriendsSearchFragment,
) : Runnable {
    override fun run() {
        if (uiState.queryChanged) {
            // Scrolls to the top only for a new query's result; appended pages keep the current
            // scroll position.
            recyclerView.scrollToPosition(0)
        }
        // Clears the flag once the list has been applied, allowing the next end-of-list load.
        fragment.isSearching = false
    }
}
