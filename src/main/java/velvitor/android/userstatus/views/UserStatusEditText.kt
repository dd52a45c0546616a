/*
 * A text field that shows a suggestion popup anchored to itself while it is empty. Typing a
 * character hides the popup, and deleting the last character brings it back. A tap toggles the
 * popup, and both paths set the same adapter before showing it.
 */
package velvitor.android.userstatus.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AdapterView
import android.widget.PopupWindow
import androidx.appcompat.widget.ListPopupWindow
import androidx.appcompat.widget.AppCompatEditText
import userstatus.SuggestionClickListener
import app.userstatus.UserStatusSuggestionAdapter

class UserStatusEditText(context: Context, attrs: AttributeSet): AppCompatEditText(context, attrs) {
    lateinit var listPopupWindow: ListPopupWindow
    private lateinit var listAdapter: UserStatusSuggestionAdapter

    var onItemClickListener: AdapterView.OnItemSelectedListener? = null

    init {
        listAdapter = UserStatusSuggestionAdapter(this.context)

        listPopupWindow = ListPopupWindow(this.context).apply {
            this@apply.anchorView = this@UserStatusEditText
            this@apply.setOnItemClickListener(SuggestionClickListener(this@UserStatusEditText))

            // INPUT_METHOD_NEEDED lets the soft keyboard stay usable while the popup is open.
            this.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        // The superclass constructor may call this before the popup exists
        if (!this@UserStatusEditText::listPopupWindow.isInitialized) return

        // Null or empty text, for example after deleting the last character, shows the popup; any
        // non-empty text dismisses it if it is showing.
        when {
            (text == null || text.isEmpty() == true) -> {
                listPopupWindow.setAdapter(listAdapter)
                listPopupWindow.show()
            }
            else -> if (listPopupWindow.isShowing) listPopupWindow.dismiss()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        event.run {
            // Only the finger lifting toggles the popup; every event, including this one, still
            // reaches super so normal cursor and focus handling happen.
            if (MotionEvent.ACTION_UP == action) {
                when (listPopupWindow.isShowing) {
                    true -> listPopupWindow.dismiss()
                    false -> {
                        this@UserStatusEditText.requestFocus()
                        listPopupWindow.setAdapter(listAdapter)
                        // The popup appears 150 ms after the focus request instead of at once. A
                        // tap shows it even when the field already holds text.
                        this@UserStatusEditText.postDelayed({
                            listPopupWindow.show()
                        }, 150)
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
