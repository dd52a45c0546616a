/*
 * The status setting screen's two-way contract: the view receives a status and the picked date or
 * time, and reports picker requests, clear, save, finish and return through its Listener.
 */
package app.userstatus

import binding.Bindable
import model.UserStatus
import org.threeten.bp.LocalDateTime

interface UserStatusSettingContract: Bindable<UserStatusSettingContract.Listener> {
  fun setStatus(status: UserStatus?)
  fun onCustomTimeChanged(hour: Int, minute: Int)
  fun onCustomDateChanged(year: Int, month: Int, day: Int)
  interface Listener {
    fun showCustomDatePicker(customDateTime: LocalDateTime)
    fun showCustomTimePicker(customDateTime: LocalDateTime)
    // Removes the current status.
    fun clearStatus()
    fun saveStatus(userStatus: UserStatus)
    fun finish()
    fun returnToMain()
  }
}
