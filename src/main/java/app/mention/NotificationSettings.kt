/*
 * Groups preference access and background tasks for notification and mention settings. The
 * notification message type is read from and written to the default shared preferences under a
 * single key. The nested WeakAsyncTask subclasses each pass a result to the caller's callback: the
 * server's notification settings, the mention flag from the profile, or null after an account
 * sync.
 */
package app.mention

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import app.api.VelvitorApi
import app.api.WeakAsyncTask
import app.db.AccountStore
import app.main.AppUtils
import model.NotificationMessageSettings
import velvitor.android.main.TopicsCallback

object NotificationSettings {
    @JvmStatic
    fun getNotificationMessageType(context: Context, defaultType: String?): String? {
        // Returns defaultType when no value has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("notification_message_type", defaultType)
    }

    @JvmStatic
    fun setNotificationMessageType(context: Activity, notificationMessageType: String) {
        PreferenceManager.getDefaultSharedPreferences(
            context
        ).edit().putString("notification_message_type", notificationMessageType).apply()
    }

class NotificationTypeTask(callback: WeakAsyncTask.Callback<Void, NotificationMessageSettings>) : WeakAsyncTask<Void, NotificationMessageSettings>(callback) {
    override fun computeResult(): NotificationMessageSettings {
        return AppUtils.fetchNotificationMessageType()
    }
}

class FetchMentionTask(callback: WeakAsyncTask.Callback<Void, Boolean>) : WeakAsyncTask<Void, Boolean>(callback) {
    override fun computeResult(): Boolean {
        val json = VelvitorApi.getJson("/api/v1/profile")
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives false.
        return when (json.isNull("mention")) {
            true -> false
            else -> json.getJSONObject("mention").getBoolean("useFullName")
        }
    }
}

class ResetTask(callback: TopicsCallback) : WeakAsyncTask<Any?, Any?>(callback) {
    override fun computeResult(): Any? {
        // Runs only to sync the account, and the callback always receives null.
        AccountStore.syncMyAccount()
        return null
    }
}
}
