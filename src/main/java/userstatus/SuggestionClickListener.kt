/*
 * Item-click listener for the status input's suggestion popup. It formats the picked suggestion's
 * emoji and message into display text, fills the input with it, forwards the same event to the
 * input's selection listener and closes the popup.
 */
package userstatus

import android.view.View
import android.widget.AdapterView
import app.main.AppUtils
import app.post.render.MessageFormatter
import app.userstatus.UserStatusSuggestion
import velvitor.android.userstatus.views.UserStatusEditText

class SuggestionClickListener(val editText: UserStatusEditText) : AdapterView.OnItemClickListener {
    override fun onItemClick(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
        editText.apply {
            // Puts the picked suggestion into the input and moves the cursor to its end
            val suggestion = adapterView.getItemAtPosition(position) as UserStatusSuggestion
            val text = AppUtils.toDisplayText(MessageFormatter.toSpannable("${suggestion.emoji} ${suggestion.message}", MessageFormatter.iconEmojiSource))
            setText(text)
            setSelection(this.text!!.length)
            // The form sets this listener so that the suggestion's clear time and notification
            // setting are copied too. When it is null, nothing is forwarded.
            onItemClickListener?.onItemSelected(adapterView, view, position, id)
            listPopupWindow.dismiss()
        }
    }
}
