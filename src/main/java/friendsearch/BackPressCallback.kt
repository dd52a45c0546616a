/*
 * Handles back presses on the friend search screen: the first press hides the suggestions and
 * refocuses the view, and a later press passes on to the activity.
 */
package friendsearch

import androidx.activity.OnBackPressedCallback
import velvitor.android.notifications.FriendsSearchFragment

class BackPressCallback(private val fragment: FriendsSearchFragment) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        with(fragment) {
            if (viewModel.state.value.displayingSuggestions) {
                viewModel.setDisplayingSuggestions(false)
                view?.requestFocus()
            } else {
                if (this@BackPressCallback.isEnabled) {
                    // This callback is disabled first, so the activity's dispatch skips it instead
                    // of entering it again.
                    isEnabled = false
                    requireActivity().onBackPressed()
                }
            }
        }
    }
}
