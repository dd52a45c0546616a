package userstatus

import android.view.LayoutInflater
import android.view.View
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import app.datetime.DateFormat2
import app.datetime.DateTime
import app.datetime.DateTimeParser
import app.datetime.DefaultTimeZone
import app.form.BaseForm
import app.main.AppUtils
import app.post.render.MessageFormatter
import app.ui.OptionClickListener
import app.userstatus.ClearTime
import app.userstatus.ClearTimeAdapter
import app.userstatus.UserStatus
import app.userstatus.clearTimeOptions
import velvitor.android.R
import velvitor.android.userstatus.views.UserStatusEditText

class UserStatusInputForm(
    layoutInflater: LayoutInflater
): BaseForm(1) {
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

    lateinit var clearTimeAdapter: ClearTimeAdapter

    init {
        clearStatusLabel = rootView.findViewById(R.id.clearStatusLabel)
        clearAtSpinner = rootView.findViewById(R.id.clearAtSpinner)
        userStatusMessageInput = rootView.findViewById(R.id.userStatusMessageInput)
        customDateTimeContainer = rootView.findViewById(R.id.customDateTimeContainer)
        disableNotificationSwitch = rootView.findViewById(R.id.disableNotificationSwitch)
        customDateLabel = customDateTimeContainer.findViewById(R.id.customDateLabel)
        customDateValueLabel = customDateTimeContainer.findViewById(R.id.customDateValueLabel)
        customTimeLabel = customDateTimeContainer.findViewById(R.id.customTimeLabel)
        customTimeValueLabel = customDateTimeContainer.findViewById(R.id.customTimeValueLabel)

        // Picking a suggestion also updates the clear time and notification switch.
        userStatusMessageInput.onItemClickListener = SuggestionSelectedListener(this)
        clearStatusLabel.setOnClickListener(ValueClickListener(this, 1))

        clearTimeAdapter = ClearTimeAdapter(clearAtSpinner.context, clearTimeOptions())
        // Selection is set before the adapter is attached; the adapter then decides what is shown.
        clearAtSpinner.setSelection(0)
        clearAtSpinner.adapter = clearTimeAdapter
        clearAtSpinner.onItemSelectedListener = ClearTimeSelectedListener(this)

        customDateLabel.setOnClickListener(PickerClickListener(this, 0))
        customDateValueLabel.setOnClickListener(ValueClickListener(this, 0))

        customTimeLabel.setOnClickListener(OptionClickListener(6, this))
        customTimeValueLabel.setOnClickListener(PickerClickListener(this, 1))
    }

    fun bindStatus(userStatus: UserStatus?) {
        // Falls back to one day from now when no custom clear time is set
        val dateTime = userStatus?.clearAt?.takeIf { it is ClearTime.Custom }?.let { it as ClearTime.Custom }?.let {
            DateTimeParser.parse(it.dateTime).resolve(DefaultTimeZone.get()).dateTime
        } ?: DateTime.now().plusDays(1)
        // Set before the labels so the time label, which reads this property, shows the same
        // value.
        customDateTime = dateTime
        customDateValueLabel.text = dateFormatter.format(dateTime)
        customTimeValueLabel.text = timeFormatter.format(customDateTime)
        // With no status the date and time labels are still filled, but the spinner and input keep
        // their defaults.
        userStatus ?: return
        if (userStatus.clearAt is ClearTime.Custom) {
            // Index 6 is expected to hold the Custom entry in the adapter built from
            // clearTimeOptions.
            clearAtSpinner.setSelection(customClearIndex)
        } else {
            clearAtSpinner.setSelection(presetClearIndex)
        }

        // Shows the emoji alone when the status has no message
        val hasMessage = !userStatus.message.isNullOrEmpty()
        // An empty or null message avoids a trailing space after the emoji.
        val message = if (hasMessage) "${userStatus.emoji} ${userStatus.message}" else userStatus.emoji

        userStatusMessageInput.setText(AppUtils.sanitize(MessageFormatter.toSpannable(message, MessageFormatter.iconPattern)))
        // The text was just set, so it is non-null and the cursor goes to its end.
        userStatusMessageInput.setSelection(userStatusMessageInput.text!!.length)

        disableNotificationSwitch.isChecked = userStatus.isNotificationDisabled
    }

    companion object {
        private const val customClearIndex = 6
        private const val presetClearIndex = 7
        private val dateFormatter = DateFormat2.ofPattern("yyyy-MM-dd")
        private val timeFormatter = DateFormat2.ofPattern("h:mm a")
    }

    interface DateTimeCallback {
        fun onDateTimeSelected(dateTime: DateTime)

        fun onDateTimeReset(dateTime: DateTime)
    }

    /**
     * Starts one day ahead; bindStatus overwrites it with the status's custom time if any.
     */
    var customDateTime: DateTime = DateTime.now().plusDays(1)
}
