/*
 * Connects the mention-name switch on a settings screen to the server. When the user toggles the
 * switch, the listener starts a background task. That task refreshes the token if needed, posts
 * the new value as a form field, checks the response and parses its body. The listener returns
 * true, so the preference library stores the new value locally straight away, before the request
 * finishes.
 */
package app.mention

import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.api.VelvitorApi
import app.api.WeakAsyncTask
import okhttp3.FormBody

class MentionSettingsPreference(preferenceFragment: PreferenceFragmentCompat) {
    private class SaveMentionTask(
        private val useFullName: Boolean,
        callback: SaveCallback
    ) : WeakAsyncTask<Void, Void>(callback) {
        override fun computeResult(): Void? {
            val body = FormBody.Builder().add("useFullName", useFullName.toString()).build()
            VelvitorApi.refreshTokenIfExpired()
            VelvitorApi.execute(
                "POST", "/api/v1/mention/settings",
                true, null, body
            ).use { response ->
                VelvitorApi.checkResponse(response, "POST", "/api/v1/mention/settings", false)
                // The body is parsed only for what parsing does, and the result is discarded. use
                // closes the response when this block returns.
                VelvitorApi.parseJson(response)
                return null
            }
        }
    }

    private class SaveCallback(activity: FragmentActivity) : WeakAsyncTask.Callback<Void, Void>(activity, false) {
        override fun onSuccess(task: WeakAsyncTask<*, *>?, result: Void?) {
        }
    }

    /**
     * Construction fails with an exception if the fragment's preference screen has no entry for
     * this key.
     */
    private val preference: Preference = preferenceFragment.findPreference("message_use_user_name_instead_of_unique_id")!!

    /**
     * saveCallback is initialized after this block runs. The lambda reads it only when a change
     * happens, which is after construction has finished.
     */
    init {
        preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            SaveMentionTask(newValue as Boolean, saveCallback).execute()
            true
        }
    }

    private val saveCallback: SaveCallback = SaveCallback(preferenceFragment.requireActivity())
}
