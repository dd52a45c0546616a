package app.mention

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import app.api.VelvitorApi
import app.api.WeakAsyncTask
import app.db.AccountStore
import app.main.AppUtils
import velvitor.android.main.MainActivity

object NotificationSettings {
    /**
     * Reads from the default shared preferences file, so it shares storage with the settings
     * screen.
     */
    fun getNotificationMessageType(context: Context, defaultType: String?): String? {
        return context.getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(context),
            Context.MODE_PRIVATE
        ).getString("notification_message_type", defaultType)
    }

    fun setNotificationMessageType(context: Activity, notificationMessageType: String) {
        context.getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(context),
            Context.MODE_PRIVATE
        ).edit().putString("notification_message_type", notificationMessageType).apply()
    }
}

/**
 * The fetched type is passed to the callback as the task result.
 */
class NotificationTypeTask(callback: MainActivity.NotificationTypeCallback) : WeakAsyncTask<Void, Void>(callback) {
    override fun computeResult(): Void? {
        return AppUtils.fetchNotificationMessageType()
    }
}

class FetchMentionTask(callback: WeakAsyncTask.Callback) : WeakAsyncTask<Void, Boolean>(callback) {
    override fun computeResult(): Boolean {
        val json = VelvitorApi.getJson("/api/v1/profile")
        // A null mention object means the profile has no setting, treated as false.
        return when (json.isNull("mention")) {
            true -> false
            else -> json.getJSONObject("mention").getBoolean("useFullName")
        }
    }
}

/**
 * Re-syncs the signed-in account in the background.
 */
class ResetTask(callback: MainActivity.TopicsCallback) : WeakAsyncTask<Void, Void>(callback) {
    override fun computeResult(): Void? {
        AccountStore.syncMyAccount()
        return null
    }
}
