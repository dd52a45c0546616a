/*
 * Renders each UIState into the fragment's popup. It shows any error, toggles the progress bar and
 * the empty message, and shows or dismisses the dropdown. Then it hands the friends to the
 * adapter. The ScrollToTopRunnable given to submitList runs once the list is applied.
 */
package friendsearch

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.flow.FlowCollector
import app.main.AppUtils
import velvitor.android.R
import velvitor.android.notifications.FriendsSearchFragment

class UiStateCollector(private val fragment: FriendsSearchFragment) : FlowCollector<FriendsSearchViewModel.UIState> {
    override suspend fun emit(value: FriendsSearchViewModel.UIState) {
        value.error?.also { AppUtils.showError(it as? Exception, fragment.requireActivity(), false) }
        val progressBar = fragment.popupWindow.contentView.findViewById<View>(R.id.progress_bar)
        val emptyView = fragment.popupWindow.contentView.findViewById<TextView>(R.id.empty_view)
        val friendList = fragment.popupWindow.contentView.findViewById<RecyclerView>(R.id.friends_list)

        progressBar.visibility = if (value.loading) View.VISIBLE else View.GONE

        // The no-match message appears only when loading has finished and the user is logged in,
        // so a pending search or a logged-out user shows no message.
        if (AppUtils.isLoggedIn() && value.friends.isEmpty() && !value.loading) {
            val editText = (fragment.binding!!.searchInput as TextInputLayout).editText
            emptyView.text =
                fragment.requireContext().getString(R.string.message_no_user_match_for, editText?.text)
            emptyView.visibility = View.VISIBLE
        } else
            emptyView.visibility = View.GONE

        if (value.displayingSuggestions)
            fragment.popupWindow.showAsDropDown(
                fragment.binding!!.searchInput as TextInputLayout, 0, 0, Gravity.TOP
            ) else fragment.popupWindow.dismiss()

        val onSubmitCallback = ScrollToTopRunnable(value, friendList, fragment)
        fragment.friendsAdapter.submitList(value.friends, onSubmitCallback)
    }
}
