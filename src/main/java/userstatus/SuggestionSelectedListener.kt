/*
 * Copies a chosen suggestion's clear time and notification setting into the form's spinner and
 * switch. It is reached through the click that the message input forwards.
 */
package userstatus

import android.view.View
import android.widget.AdapterView
import app.userstatus.UserStatusSuggestion

class SuggestionSelectedListener(val form: UserStatusInputForm): AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(adapterView: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.getItemAtPosition(position) as UserStatusSuggestion
        form.apply {
            // indexOf yields -1 when the suggestion's clear time is not among the adapter's items.
            clearAtSpinner.setSelection(clearTimeAdapter.items.indexOf(item.clearAt))
            disableNotificationSwitch.isChecked = item.isNotificationDisabled
        }
    }
}
