/*
 * Renders the status setting screen in one of two modes: a read-only summary of the current status
 * with edit and clear buttons, or an editing form hosted in formContainer. setStatus picks the
 * mode, and opens the form empty when there is no status or its custom clear time has already
 * passed. Date and time taps on the form reach the listener, which shows a picker and feeds the
 * chosen values back through onCustomDateChanged and onCustomTimeChanged. Those methods rewrite
 * the form's customDateTime and its labels.
 */
package app.userstatus

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.main.AppUtils
import app.post.render.MessageFormatter
import model.UserStatus
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import screen.BaseScreen
import velvitor.android.R
import userstatus.UserStatusInputForm

class UserStatusSettingView(inflater: LayoutInflater) : BaseScreen<UserStatusSettingContract.Listener>(),
  UserStatusSettingContract, UserStatusInputForm.DateTimeCallback {
  /**
   * Passes the form's current value to the listener, so the picker opens on it.
   */
  override fun onDateClicked(dateTime: LocalDateTime) {
    listener?.showCustomDatePicker(dateTime)
  }

  override fun onTimeClicked(dateTime: LocalDateTime) {
    listener?.showCustomTimePicker(dateTime)
  }

  /**
   * Inflated with no parent and not attached to one. The lookups below run on it while the object
   * is being constructed.
   */
  override val rootView: View = inflater.inflate(R.layout.activity_user_status_setting_screen, null, false)
  val formContainer = rootView.findViewById<FrameLayout>(R.id.formContainer)
  val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
  val currentViewContainer = rootView.findViewById<View>(R.id.currentViewContainer)
  val saveButton = rootView.findViewById<Button>(R.id.saveButton)
  val cancelButton = rootView.findViewById<Button>(R.id.cancelButton)
  val clearButton = rootView.findViewById<Button>(R.id.clearButton)
  val editButton = rootView.findViewById<Button>(R.id.editButton)

  val customPicker = UserStatusInputForm(inflater)

  override fun setStatus(status: UserStatus?) {
    val currentTime = System.currentTimeMillis()
    val clearAt = status?.clearAt
    // True only for a Custom clear time at or before now. For example, a clearAt of 1000 ms with
    // now at 2000 ms counts as expired. A null dateTime gives false.
    val shouldPrompt = clearAt is ClearTime.Custom && clearAt.dateTime?.let { dateTime ->
      currentTime >= dateTime
    } ?: false
    if (status == null || shouldPrompt) {
      // An expired or missing status is not loaded into the form, so editing starts from an
      // unbound form.
      customPicker.bindStatus(null)
      customPicker.rootView.visibility = View.VISIBLE
      editButton.visibility = View.GONE
      // INVISIBLE rather than GONE, so the clear button keeps its place in the layout.
      clearButton.visibility = View.INVISIBLE
      currentViewContainer.visibility = View.GONE
      saveButton.visibility = View.VISIBLE
    } else {
      editButton.visibility = View.VISIBLE
      clearButton.visibility = View.VISIBLE
      currentViewContainer.visibility = View.VISIBLE
      saveButton.visibility = View.GONE

      customPicker.bindStatus(status)
      customPicker.rootView.visibility = View.GONE

      emojiView.text = AppUtils.toDisplayText(MessageFormatter.toSpannable(status.emoji,
        MessageFormatter.emojiSource))
      // A null or blank message hides the message line entirely.
      status.message?.let { message ->
        if (message.isBlank()) {
          messageView.visibility = View.GONE
        } else {
          messageView.visibility = View.VISIBLE
          MessageFormatter.bindText(messageView, AppUtils.toDisplayText(MessageFormatter.toSpannable(message, MessageFormatter.fullSource)))
        }
      } ?: run {
        messageView.visibility = View.GONE
      }
      // Only Custom clear times produce text. Every other ClearTime kind leaves dateString empty,
      // which hides clearAtView below.
      val dateTime = if (clearAt is ClearTime.Custom) clearAt.dateTime else null
      val dateString = dateTime?.let { dateTime ->
        when {
          // Today's clear time shows only as a short localized time, with no date.
          DateUtils.isToday(dateTime) -> {
            val time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime), ZoneId.systemDefault())
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(time)
          }
          else -> {
            // Seconds and nanos are dropped, so a clear time of 00:00:45 tomorrow still matches
            // tomorrow's midnight.
            val time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime), ZoneId.systemDefault())
              .withSecond(0).withNano(0)
            val tomorrow = LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT)
            // A clear time at the start of tomorrow means "until the end of today"
            if (time.toLocalDateTime() == tomorrow) rootView.context.getString(R.string.label_today) else AppUtils.formatDate(dateTime)
          }
        }
      } ?: ""
      // An empty string means no Custom time is set.
      if (dateString.isNotEmpty()) {
        clearAtView.visibility = View.VISIBLE
        clearAtView.text = rootView.context.resources.getString(R.string.user_status_clearat_template,
          dateString)
      } else {
        clearAtView.visibility = View.GONE
      }
    }
  }
  
  /**
   * Found inside currentViewContainer in init, not at declaration like the buttons above.
   */
  private lateinit var emojiView: TextView
  private lateinit var messageView: TextView
  private lateinit var clearAtView: TextView
  
  init {
    // The form is added once; afterwards only its visibility is switched.
    formContainer.addView(customPicker.rootView)
    emojiView = currentViewContainer.findViewById(R.id.emojiView)
    messageView = currentViewContainer.findViewById(R.id.messageView)
    clearAtView = currentViewContainer.findViewById(R.id.clearAtView)
    // Routes the form's date and time taps to onDateClicked and onTimeClicked.
    customPicker.callback = this
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white)
    toolbar.setNavigationOnClickListener { listener?.finish() }
    toolbar.title = toolbar.context.getString(R.string.title_user_status)

    // Save and cancel are handled by ClickHandler, which receives this view and a different code
    // for each button.
    saveButton.setOnClickListener(ClickHandler(this, 0))
    // Clearing goes through the listener rather than resetting the views here.
    clearButton.setOnClickListener { listener?.clearStatus() }
    // Editing shows the form, already bound to the current status by setStatus.
    editButton.setOnClickListener {
      // The clear button is not touched here, so it keeps the state setStatus gave it.
      customPicker.rootView.visibility = View.VISIBLE
      currentViewContainer.visibility = View.GONE
      editButton.visibility = View.GONE
      saveButton.visibility = View.VISIBLE
    }
    cancelButton.setOnClickListener(ClickHandler(this, 1))
  }
  
  /**
   * Keeps the date and replaces only the hour and minute. For example, 09:15 with hour 17 and
   * minute 40 gives 17:40 on the same day.
   */
  override fun onCustomTimeChanged(hour: Int, minute: Int) {
    val dateTime = customPicker.customDateTime.withHour(hour)
    val newDateTime = dateTime.withMinute(minute)
    customPicker.customDateTime = newDateTime
    // The label is reformatted with the form's own timeFormatter, so it matches the new value.
    customPicker.customTimeValueLabel.text = customPicker.timeFormatter.format(newDateTime)
  }

  override fun onCustomDateChanged(year: Int, month: Int, day: Int) {
    val customDateTime = customPicker.customDateTime
    // Year, month and day are applied in that order. withMonth may clamp the day, for example the
    // 31st becomes the 28th for month 2, but withDayOfMonth then sets the chosen day. The month is
    // 1-based; an invalid combination throws DateTimeException.
    val newDateTime = customDateTime.withYear(year).withMonth(month).withDayOfMonth(day)
    customPicker.customDateTime = newDateTime
    customPicker.customDateValueLabel.text = customPicker.dateFormatter.format(newDateTime)
  }
  
}
