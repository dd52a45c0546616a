/*
 * Builds the user status editing form from a layout: a message input with suggestions, a
 * clear-time spinner with an optional custom date and time, and a notification switch. The
 * constructor looks up the views and wires their listeners, and bindStatus then fills them from an
 * existing status. The custom date and time lives in customDateTime and is shown through the two
 * formatters. Clicks on its labels go to callback, which the holding screen sets so it can open
 * pickers.
 */
package userstatus

import android.view.LayoutInflater
import android.view.View
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import app.form.BaseForm
import app.main.AppUtils
import app.post.render.MessageFormatter
import app.userstatus.ClearTime
import app.userstatus.ClearTimeAdapter
import model.UserStatus
import app.userstatus.clearTimeOptions
import velvitor.android.R
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import velvitor.android.userstatus.views.UserStatusEditText

class UserStatusInputForm(
    layoutInflater: LayoutInflater
): BaseForm() {
    /**
     * Inflated with no parent, so the caller must attach rootView itself.
     */
    override val rootView: View = layoutInflater.inflate(R.layout.view_user_status_input_form, null, false)
    lateinit var clearStatusLabel: TextView
    lateinit var clearAtSpinner: Spinner
    lateinit var userStatusMessageInput: UserStatusEditText
    lateinit var customDateTimeContainer: View
    lateinit var disableNotificationSwitch: Switch
    lateinit var customDateLabel: TextView
    lateinit var customDateValueLabel: TextView
    lateinit var customTimeLabel: TextView
    lateinit var customTimeValueLabel: TextView

    /**
     * Built in init from clearTimeOptions. Its items list is searched by index in bindStatus and
     * in SuggestionSelectedListener.
     */
    lateinit var clearTimeAdapter: ClearTimeAdapter

    init {
        clearStatusLabel = rootView.findViewById(R.id.clearStatusLabel)
        clearAtSpinner = rootView.findViewById(R.id.clearAtSpinner)
        userStatusMessageInput = rootView.findViewById(R.id.userStatusMessageInput)
        customDateTimeContainer = rootView.findViewById(R.id.customDateTimeContainer)
        disableNotificationSwitch = rootView.findViewById(R.id.disableNotificationSwitch)
        // The custom labels are looked up inside the container, whose visibility
        // ClearTimeSelectedListener toggles.
        customDateLabel = customDateTimeContainer.findViewById(R.id.customDateLabel)
        customDateValueLabel = customDateTimeContainer.findViewById(R.id.customDateValueLabel)
        customTimeLabel = customDateTimeContainer.findViewById(R.id.customTimeLabel)
        customTimeValueLabel = customDateTimeContainer.findViewById(R.id.customTimeValueLabel)

        // SuggestionClickListener forwards suggestion clicks to this listener, so picking a
        // suggestion also updates the spinner and switch.
        userStatusMessageInput.onItemClickListener = SuggestionSelectedListener(this)
        // Tapping the label opens the spinner's dropdown.
        clearStatusLabel.setOnClickListener { clearAtSpinner.performClick() }

        clearTimeAdapter = ClearTimeAdapter(clearAtSpinner.context, clearTimeOptions())
        clearAtSpinner.setSelection(0)
        clearAtSpinner.adapter = clearTimeAdapter
        clearAtSpinner.onItemSelectedListener = ClearTimeSelectedListener(this)

        // The date label and value ask for the date picker, the time label and value for the time
        // picker.
        customDateLabel.setOnClickListener { callback?.onDateClicked(customDateTime) }
        // Clicks do nothing while callback is null. Each click passes the current customDateTime,
        // so the picker can start from it.
        customDateValueLabel.setOnClickListener { callback?.onDateClicked(customDateTime) }

        customTimeLabel.setOnClickListener { callback?.onTimeClicked(customDateTime) }
        customTimeValueLabel.setOnClickListener { callback?.onTimeClicked(customDateTime) }
    }

    fun bindStatus(userStatus: UserStatus?) {
        // Falls back to one day from now when no custom clear time is set
        val dateTime = userStatus?.clearAt?.takeIf { it is ClearTime.Custom }?.let { it as ClearTime.Custom }?.let {
            // The stored custom clear time is epoch milliseconds, converted here to local time in
            // the device's zone.
            Instant.ofEpochMilli(it.dateTime).atZone(ZoneId.systemDefault()).toLocalDateTime()
        } ?: LocalDateTime.now().plusDays(1)
        // Stored before formatting, so the picker callbacks receive the same value the labels
        // show.
        customDateTime = dateTime
        customDateValueLabel.text = dateFormatter.format(dateTime)
        customTimeValueLabel.text = timeFormatter.format(customDateTime)
        // A null status only resets the custom date and time; the spinner, message and switch keep
        // their current values.
        userStatus ?: return
        if (userStatus.clearAt is ClearTime.Custom) {
            // Custom entries are selected by the fixed customClearIndex, and other clear times by
            // indexOf, which yields -1 when absent.
            clearAtSpinner.setSelection(customClearIndex)
        } else {
            clearAtSpinner.setSelection(clearTimeAdapter.items.indexOf(userStatus.clearAt))
        }

        // Shows the emoji alone when the status has no message
        val hasMessage = !userStatus.message.isNullOrEmpty()
        // For emoji E and message Lunch this gives "E Lunch". With a null or empty message it
        // gives only E.
        val message = if (hasMessage) "${userStatus.emoji} ${userStatus.message}" else userStatus.emoji

        userStatusMessageInput.setText(AppUtils.toDisplayText(MessageFormatter.toSpannable(message, MessageFormatter.iconEmojiSource)))
        // Places the cursor after the text. The non-null assertion relies on the input holding
        // text right after setText.
        userStatusMessageInput.setSelection(userStatusMessageInput.text!!.length)

        disableNotificationSwitch.isChecked = userStatus.notificationDisabled
    }

    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    /**
     * For example, 14:05 shows as 2:05 PM in an English locale.
     */
    val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

    companion object {
        // Spinner position of the custom option. It has to match where clearTimeOptions places
        // that entry.
        private const val customClearIndex = 6
    }

    /**
     * Implemented by the holding screen to show pickers. Both methods receive the current
     * customDateTime.
     */
    interface DateTimeCallback {
        fun onDateClicked(dateTime: LocalDateTime)

        fun onTimeClicked(dateTime: LocalDateTime)
    }

    /** Set by the screen holding the form; receives the date and time picker requests. */
    var callback: DateTimeCallback? = null

    /**
     * Defaults to one day from now. Within the form only bindStatus assigns it, and the holder may
     * also set it.
     */
    var customDateTime: LocalDateTime = LocalDateTime.now().plusDays(1)
}
