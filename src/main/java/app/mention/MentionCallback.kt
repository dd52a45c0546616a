/*
 * Takes the mention setting fetched by a background task and stores it in the default shared
 * preferences.
 */
package app.mention

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import app.api.WeakAsyncTask

class MentionCallback (private val activity: Activity) : WeakAsyncTask.Callback<Void, Boolean>(activity, false) {
    override fun onSuccess(task: WeakAsyncTask<*, *>?, result: Boolean?) {
        // The key written here is the one MentionSettingsPreference looks up. Because apply is
        // used, the write to disk happens asynchronously.
        val useFullName = result as Boolean
        PreferenceManager.getDefaultSharedPreferences(activity)
            .edit().putBoolean("message_use_user_name_instead_of_unique_id", useFullName).apply()
    }
}
