/*
 * Runs a friend search. Focusing the field, or editing it while focused, sends the query to the
 * view model and marks suggestions as shown. A collector launched in the view's lifecycle scope
 * reads the view model's state back. The popup content is inflated apart from the fragment layout,
 * held in popupWindow, and dismissed when the view is destroyed. Paging on scroll and back presses
 * go to helper objects that receive this fragment.
 */
package velvitor.android.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.Account
import app.main.AppUtils
import com.google.android.material.textfield.TextInputLayout
import friendsearch.BackPressCallback
import friendsearch.FriendsSearchViewModel
import friendsearch.LoadMoreScrollListener
import friendsearch.ViewLifecycleCollector
import kotlinx.coroutines.launch
import velvitor.android.R

/**
 * A search field for friends in the current space. While the field is in use, the matches show in
 * a popup below it (progress, "no match" text or the list), loaded 100 at a time as the list
 * reaches its end. Back first hides the popup.
 */
class FriendsSearchFragment : Fragment() {

    /**
     * Looks up the search input once when the fragment's root view is inflated.
     */
    class Binding(val root: View) {
        val searchInput: TextInputLayout = root.findViewById(R.id.search_input)
    }

    /**
     * viewModels() scopes the view model to the fragment, so search state survives view recreation
     * but not the fragment itself.
     */
    val viewModel: FriendsSearchViewModel by viewModels()

    /** Set while a next page is requested; cleared once the list has been applied. */
    var isSearching = false

    /**
     * Non-null only between onCreateView and onDestroyView; code that runs after the view is gone
     * must not use it.
     */
    var binding: Binding? = null
    /**
     * Set in onCreateView; onDestroyView dismisses it, which relies on that order.
     */
    lateinit var popupWindow: PopupWindow
    val friendsAdapter = FriendsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = Binding(inflater.inflate(R.layout.fragment_friends_search, container, false))
        this.binding = binding

        // Inflated with the container only for layout params and not attached, because the
        // PopupWindow becomes its parent.
        val content = inflater.inflate(R.layout.popup_friends_search, container, false)
        val friendsList = content.findViewById<RecyclerView>(R.id.friends_list)
        friendsList.layoutManager = LinearLayoutManager(inflater.context)
        friendsList.adapter = friendsAdapter
        // The listener holds this fragment, whose isSearching flag marks a next-page request that
        // is still open.
        friendsList.addOnScrollListener(LoadMoreScrollListener(this))
        // Not focusable, so typing stays in the search field while the popup shows.
        popupWindow = PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The !! throws unless the layout places an EditText inside the TextInputLayout.
        val editText = binding.searchInput.editText!!
        // Gaining focus searches with whatever text is already in the field, so results can show
        // before any typing.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                viewModel.searchFriends(editText.text.toString())
                viewModel.setDisplayingSuggestions(true)
            }
        }
        // The focus check means text set while the field lacks focus starts no search.
        editText.doAfterTextChanged { text ->
            if (editText.hasFocus()) {
                viewModel.searchFriends(text.toString())
                viewModel.setDisplayingSuggestions(true)
            }
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with viewLifecycleOwner, so the back callback is removed together with the
        // view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, BackPressCallback(this))
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs in the view's lifecycle scope and is cancelled when the view is
            // destroyed.
            ViewLifecycleCollector(this@FriendsSearchFragment, this@FriendsSearchFragment).collectState()
        }
    }

    override fun onDestroyView() {
        // The popup sits outside the fragment's view tree and would stay on screen unless it is
        // dismissed here.
        popupWindow.dismiss()
        binding = null
        super.onDestroyView()
    }

    /** One row per friend: avatar, name and full name. */
    class FriendsAdapter : ListAdapter<Account, FriendsAdapter.ViewHolder>(AccountDiff) {

        /**
         * The three views are looked up once per holder, so binding does no further lookups.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val avatar: ImageView = view.findViewById(R.id.avatar)
            val nameText: TextView = view.findViewById(R.id.name_text)
            val fullNameText: TextView = view.findViewById(R.id.full_name_text)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.friends_search_list_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val account = getItem(position)
            holder.nameText.text = account.name
            holder.fullNameText.text = account.fullName
            AppUtils.loadImage(account.imageUrl, holder.avatar)
        }
    }

    object AccountDiff : DiffUtil.ItemCallback<Account>() {
        /**
         * A matching id means the same friend, so DiffUtil updates or moves the row instead of
         * replacing it.
         */
        override fun areItemsTheSame(oldItem: Account, newItem: Account) = oldItem.id == newItem.id

        /**
         * onBindViewHolder does not draw isFriend, yet it is compared here, so a change to it
         * still rebinds the row.
         */
        override fun areContentsTheSame(oldItem: Account, newItem: Account) =
            oldItem.name == newItem.name && oldItem.fullName == newItem.fullName &&
                oldItem.imageUrl == newItem.imageUrl && oldItem.isFriend == newItem.isFriend
    }
}
