/*
 * Feeds the view model's state to a UiStateCollector while the fragment's view is STARTED;
 * repeatOnLifecycle cancels collection on stop and restarts it on start.
 */
package friendsearch

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import velvitor.android.notifications.FriendsSearchFragment

class ViewLifecycleCollector(
    private val fragment: Fragment,
    private val searchFragment: FriendsSearchFragment,
) {
    suspend fun collectState() {
        fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            searchFragment.viewModel.state.collect(UiStateCollector(searchFragment))
        }
    }
}
