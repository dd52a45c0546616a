package velvitor.android.newpost

import android.content.Context
import android.database.Cursor
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ListPopupWindow

import androidx.appcompat.widget.AppCompatEditText

import app.db.TopicAccountDao
import app.db.AccountStore
import app.db.CurrentSpace

import mention.AccountSuggestionAdapter

import velvitor.android.VelvitorApp

import java.util.regex.Pattern

class NewMessageEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {

    /**
     * the topic id for fetching the mentionable accounts (only for topics)
     */
    private var topicId: Long = 0

    /**
     * the context id for fetching the mentionable accounts (only for dialogs)
     * 1-to-1 dialog, contextId is the account id of the partner
     * -1 if it's not 1-to-1 dialog context.
     */
    private var contextId = -1

    /**
     * the current login user id.
     * set to -1 if it's not 1-to-1 dialog context
     */
    private var currentUserId = -1

    /**
     * true if the suggestion popup should be disabled
     */
    @JvmField var suppressSuggestions = false

    /**
     * true if the selection changed event should be ignored
     */
    private var suppressSelectionUpdates = false

    /**
     * the start/end indexes of the mention.
     * these values are set to -1 if the suggestion popup is closed.
     */
    private var mentionStart = -1
    private var mentionEnd = -1

    lateinit var listAdapter: AccountSuggestionAdapter
    private lateinit var topicAccountsDao: TopicAccountDao
    @JvmField var suggestionPopup: ListPopupWindow? = null
    private val mentionClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        // Replaces the typed part of the mention with the picked account name and a space.
        val name = (listAdapter.getItem(position) as Cursor).getString(1)
        suppressSelectionUpdates = true
        text?.replace(mentionStart, mentionEnd, "$name ")
        suppressSelectionUpdates = false
        hideSuggestions()
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Before bindTopic runs, suggestionPopup is null, so nothing is queried until then.
        if (suppressSelectionUpdates || suppressSuggestions || suggestionPopup == null)
            return

        val text: CharSequence? = text
        if (text == null || text.isEmpty()) {
            hideSuggestions()
            return
        }

        val selectionFrom = selectionStart
        val selectionTo = selectionEnd

        val matcher = MENTION_PATTERN.matcher(getText())
        while (true) {
            if (!matcher.find()) {
                hideSuggestions()
                return
            }

            //continue if the selection is not in the mention
            val start = matcher.start(1)
            val end = matcher.end(1)
            // The mention holds the caret when the whole selection lies in group 1, ends included.
            // With "@bob" at 0, group 1 spans 1 to 4, so a caret at 4 (right after "b") still
            // counts.
            if (start <= selectionFrom && selectionTo <= end) {
                break
            }
        }

        //update the suggestion if the mention is updated
        if (mentionStart != matcher.start(1) || mentionEnd != matcher.end(1)) {
            //keep the new indexes
            mentionStart = matcher.start(1)
            mentionEnd = matcher.end(1)

            //update the result
            val mention = matcher.group(1)
            // A contextId of -1 or less means a topic, and mentionable accounts come from topicId.
            // Otherwise they come from the dialog partner and the current user.
            val cursor = if (contextId > -1)
                topicAccountsDao.getPersonalMentionAccounts(currentUserId, contextId, mention.isNullOrEmpty().not(), mention)
            else
                topicAccountsDao.searchAccounts(topicId, mention)
            listAdapter.changeCursor(cursor)

            //show the suggestion or hide it if the result is empty
            if (cursor.count == 0)
                suggestionPopup!!.dismiss()
            else
                suggestionPopup!!.show()

        }
    }

    fun bindTopic(contextId: Int, topicId: Long) {
        this.topicId = topicId
        this.contextId = contextId
        // currentUserId is read only for dialogs. In a topic it stays -1.
        if (contextId > -1)
            currentUserId = AccountStore.getMyAccountId()

        val helper = VelvitorApp.instance.dbHelper
        topicAccountsDao = TopicAccountDao(helper, CurrentSpace.getCurrentSpaceKey())

        listAdapter = AccountSuggestionAdapter(getContext(), topicAccountsDao)
        suggestionPopup = ListPopupWindow(getContext()).also {
            // The popup anchors to the parent, which must be a View when this runs or the cast
            // fails.
            it.setAnchorView(getParent() as View)
            it.setAdapter(listAdapter)
            it.setOnItemClickListener(mentionClickListener)
        }
    }

    internal fun hideSuggestions() {
        // Only -1 when no popup is open, so repeated hides do no work and do not touch the
        // adapter.
        if (mentionStart == -1)
            return

        mentionStart = -1
        mentionEnd = -1
        listAdapter.changeCursor(null)
        suggestionPopup!!.dismiss()
    }

    companion object {
        private val MENTION_PATTERN = Pattern.compile("(?:^|\\s|[^\\p{ASCII}])@([-\\w]*)")
    }
}
