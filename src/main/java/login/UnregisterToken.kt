/*
 * Signs the device out: removes its Firebase messaging token from the server, then clears stored
 * credentials, resets Mixpanel and calls AppUtils.onLogout; a server failure is only logged, so
 * local sign-out still happens.
 */
package login

import android.preference.PreferenceManager
import app.api.VelvitorApi
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import velvitor.android.VelvitorApp
import app.main.AppUtils
import java.net.URLEncoder

suspend fun unregisterToken() {
    run {
        try {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            // Tasks.await blocks the calling thread, so callers must not be on the main thread.
            val token = Tasks.await(firebaseMessaging.token)
            val endpoint = "/api/v1/devices/android/" +
                    URLEncoder.encode(token, "UTF-8")

            // Refreshed first so the DELETE is not sent with an expired access token.
            VelvitorApi.refreshTokenIfExpired()
            val connection = VelvitorApi.execute("DELETE", endpoint, true, null, null)
            connection.use {
                VelvitorApi.checkResponse(it, "DELETE", endpoint, false)
            }
        } catch (e: Exception) {
            AppUtils.logError("Failed to unregister Firebase token", e)
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance)
        pref.edit().run {
            remove("access_token")
            remove("expires")
            remove("refresh_token")
            remove("my_account_id")
            // commit writes synchronously, so the keys are gone before onLogout runs.
            commit()
        }

        val velvitorApp = VelvitorApp.instance
        // Reset the analytics client
        velvitorApp.analytics.mixpanel.reset()

        AppUtils.onLogout()
    }
}
