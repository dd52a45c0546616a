package app.userstatus

import binding.Bindable
import model.UserStatus
import org.threeten.bp.LocalDateTime

/**
 * A view contract: the screen renders status and picker changes, the listener receives user
 * actions.
 */
interface UserStatusSettingContract: Bindable<UserStatusSettingContract.Listener> {
  fun setStatus(status: UserStatus?)
  fun onCustomTimeChanged(hour: Int, minute: Int)
  fun onCustomDateChanged(year: Int, month: Int, day: Int)
  interface Listener {
    fun onDateTimeSelected(dateTime: LocalDateTime)
    fun onDateTimeReset(dateTime: LocalDateTime)
    // A null status means the user asked to clear the current status.
    fun setStatus(status: UserStatus?)
    fun onSave()
    fun onCancel()
    fun onEdit()
  }
}
