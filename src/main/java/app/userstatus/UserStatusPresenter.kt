/*
 * Drives the user status screen: it opens the custom date and time pickers, reports the choices
 * back to the view, and saves or deletes the status on a background thread. Saving turns the
 * chosen ClearTime into a UTC timestamp string, posts it, records analytics from the server's
 * reply and writes the returned status to the local database. Deleting sends a DELETE and clears
 * the stored status. Both tasks share one callback that closes the activity on success.
 */
package app.userstatus

import android.content.Intent
import android.os.AsyncTask
import app.api.VelvitorApi
import app.api.WeakAsyncTask
import app.db.AccountStore
import app.db.CurrentSpace
import app.json.model.UserStatusJson
import app.session.UserStatusStore
import app.util.CursorUtils
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import model.UserStatus
import org.json.JSONObject
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import velvitor.android.VelvitorApp
import velvitor.android.analytics.AppEvent
import velvitor.android.main.MainActivity
import velvitor.android.userstatus.UserStatusSettingScreen

class UserStatusPresenter(
    private val activity: UserStatusSettingScreen
) : UserStatusSettingContract.Listener {

    /**
     * Assigned by the caller; picker results are dropped while it is null.
     */
    var view: UserStatusSettingContract? = null

    /**
     * The space key and account id are read once, when the presenter is created.
     */
    private val spaceKey = CurrentSpace.getCurrentSpaceKey()
    private val accountId = AccountStore.getMyAccountId()
    val userStatusStore = UserStatusStore(VelvitorApp.instance.dbHelper, spaceKey)

    /**
     * Shared by the save and delete tasks; on success the screen closes.
     */
    private val taskCallback = object : WeakAsyncTask.Callback<Void, Void>(activity, false) {
        override fun onSuccess(task: WeakAsyncTask<*, *>?, o: Void?) {
            activity.finish()
        }
    }

    override fun showCustomTimePicker(customDateTime: LocalDateTime) {
        val listener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute, _ ->
            view?.onCustomTimeChanged(hourOfDay, minute)
        }

        val time = customDateTime.toLocalTime()
        val hourOfDay = time.hour
        val minute = time.minute
        val dialog = TimePickerDialog.newInstance(listener, hourOfDay, minute, false)

        // every hour, every 30 minutes
        val timeGroup = ArrayList<Timepoint>()
        // Offers 48 choices, from 00:00 through 23:30, on the hour and the half hour.
        for (hour in 0 until 24) {
            for (minuteOfHour in 0 until 60 step 30) {
                timeGroup.add(Timepoint(hour, minuteOfHour, 0))
            }
        }
        dialog.setSelectableTimes(timeGroup.toTypedArray())
        dialog.show(activity.supportFragmentManager, "CustomTimeDialog")
    }

    override fun showCustomDatePicker(customDateTime: LocalDateTime) {
        // The picker counts months from 0, so the month is shifted by one in each direction: March
        // goes in as 2 and comes back as 3.
        val listener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            view?.onCustomDateChanged(year, monthOfYear + 1, dayOfMonth)
        }

        val date = customDateTime.toLocalDate()
        val year = date.year
        val monthOfYear = date.monthValue - 1
        val dayOfMonth = date.dayOfMonth
        val dateDialog = DatePickerDialog.newInstance(listener, year, monthOfYear, dayOfMonth)
        dateDialog.show(activity.supportFragmentManager, "CustomDateDialog")
    }

    override fun saveStatus(userStatus: UserStatus) {
        // Each branch must leave clearAt in UTC, since the formatter below writes a literal Z
        // instead of the zone.
        var clearAt: ZonedDateTime? = null
        when (userStatus.clearAt) {
            is ClearTime.Today -> {
                // This is the next local midnight converted to UTC; at UTC+9 on a given day it is
                // 15:00Z that same day.
                val time = LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT)
                clearAt = ZonedDateTime.of(time, ZoneId.systemDefault())
                    .withZoneSameInstant(ZoneOffset.UTC)
            }
            is ClearTime.TimeInterval -> {
                val timeZone = ZoneId.of("UTC")
                // Now plus the interval; for example, 2 hours 0 minutes at 10:15Z gives 12:15Z.
                val temp = ZonedDateTime.now(timeZone)
                val intervalClearAt = userStatus.clearAt as ClearTime.TimeInterval
                clearAt = temp.plusHours(intervalClearAt.hours.toLong())
                clearAt = clearAt.plusMinutes(intervalClearAt.minutes.toLong())
            }
            is ClearTime.Custom -> {
                val epoch = (userStatus.clearAt as ClearTime.Custom).dateTime
                clearAt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(epoch), ZoneId.of("UTC"))
            }
            is ClearTime.Never -> {
                // A null clearAt leaves the clearAt key out of the request.
                clearAt = null
            }
        }
        val clearAtStr = clearAt?.let {
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").format(it)
        }

        // Runs on the thread-pool executor, and taskCallback closes the screen once it succeeds.
        SaveStatusTask(
            spaceKey,
            userStatus.emoji,
            userStatus.message,
            clearAtStr,
            userStatus.notificationDisabled,
            taskCallback
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun returnToMain() {
        // If MainActivity is already in the task, the activities above it are cleared.
        activity.startActivity(Intent(activity, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
    }

    override fun clearStatus() {
        DeleteStatusTask(
            spaceKey,
            accountId,
            taskCallback
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun finish() {
        activity.finish()
    }

    /**
     * Posts the status, records analytics from the fields the server echoes back, then stores the
     * returned status locally.
     */
    class SaveStatusTask(
        private val spaceKey: String,
        private val emoji: String,
        private val message: String?,
        private val clearAt: String?,
        private val notificationDisabled: Boolean,
        result: WeakAsyncTask.Callback<Void, Void>
    ) : WeakAsyncTask<Void, Void>(result) {

        override fun computeResult(): Void? {
            val params = JSONObject()
            params.put("emoji", emoji)
            // Null or empty messages and a null clearAt are left out of the JSON body.
            if (!message.isNullOrEmpty()) {
                params.put("message", message)
            }
            if (clearAt != null) {
                params.put("clearAt", clearAt)
            }
            params.put("isNotificationDisabled", notificationDisabled)

            val userStatusJson = VelvitorApi.requestJson<JSONObject>(
                "POST",
                "/api/v1/spaces/" + spaceKey + "/userStatuses",
                params,
                VelvitorApi.jsonParser
            )
            val analytics = VelvitorApp.instance.analytics
            // Analytics reads the saved values from the response, not the values that were sent.
            with (userStatusJson.getJSONObject("userStatus")) {
                analytics.track(
                    AppEvent.UserStatusSaved(
                        getString("emoji"),
                        getString("message"),
                        getString("clearAt"),
                        getBoolean("isNotificationDisabled")
                    )
                )
            }
            val db = VelvitorApp.instance.dbHelper.writableDatabase
            // Both cache updates commit together; if either one throws, endTransaction rolls back
            // because setTransactionSuccessful was never reached.
            db.beginTransaction()
            try {
                val userStatus = UserStatusJson(
                    userStatusJson.getJSONObject("userStatus"))
                CursorUtils.updateUserStatus(db, spaceKey, userStatus)
                // The account id here comes from the response, converted to Int.
                CursorUtils.updateUserStatus(db, userStatus.accountId.value.toInt(), spaceKey, userStatus)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return null
        }
    }

    class DeleteStatusTask(
        private val spaceKey: String,
        private val accountId: Int,
        result: WeakAsyncTask.Callback<Void, Void>
    ) : WeakAsyncTask<Void, Void>(result) {

        /**
         * Refreshes the token before the raw request, and use closes the response after
         * checkResponse. Both cached statuses are then set to null in one transaction, using the
         * account id read when the presenter was created.
         */
        override fun computeResult(): Void? {
            val method = "DELETE"
            val path = "/api/v1/spaces/" + spaceKey + "/userStatuses"
            VelvitorApi.refreshTokenIfExpired()
            VelvitorApi.execute(method, path, true, null, null).use {
                VelvitorApi.checkResponse(it, method, path, false)
            }

            val db = VelvitorApp.instance.dbHelper.writableDatabase
            db.beginTransaction()
            try {
                CursorUtils.updateUserStatus(db, spaceKey, null)
                CursorUtils.updateUserStatus(db, accountId, spaceKey, null)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return null
        }
    }
}
