package login

import android.os.Message
import android.preference.PreferenceManager
import app.api.VelvitorApi
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import velvitor.android.VelvitorApp
import app.main.AppUtils
import java.net.URLEncoder
import kotlin.coroutines.suspendCoroutine

suspend fun unregisterTokenContinuation() {
    suspendCoroutine<Unit> { _ ->
        try {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            // Tasks.await blocks the calling thread until the token is available, so this must not
            // run on the main thread.
            val token = Tasks.await(firebaseMessaging.token)
            // The token is URL-encoded because it becomes part of the request path.
            val endpoint = "/api/v1/devices/android/" +
                    URLEncoder.encode(token, "UTF-8")

            VelvitorApi.refreshTokenIfExpired()
            val connection = VelvitorApi.execute("DELETE", endpoint, true, null, null)
            connection.use {
                VelvitorApi.checkResponse(it, "DELETE", endpoint, false)
            }
        } catch (e: Exception) {
            // A failure here is only logged, so the local credentials below are cleared even when
            // the server call fails.
            AppUtils.logError("Failed to unregister Firebase token", e)
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance)
        pref.edit().run {
            remove("access_token")
            remove("expires")
            remove("refresh_token")
            remove("my_account_id")
            // commit writes synchronously, so the stored tokens are already gone when onLogout
            // runs.
            commit()
        }

        val velvitorApp = VelvitorApp.instance
        // Reset the analytics client
        velvitorApp.analytics.client().run {
            g.b()

            val messages = d()
            val description = w7.a_2.c_2(e)
            val message = Message.obtain()
            message.what = 7
            message.obj = description
            messages.a.b(message)

            var lastId: String? = null
            synchronized(g) {
                if (!g.i) {
                    g.c()
                }
                lastId = g.j
            }
            f(lastId, false)

            c()
        }

        // Runs last, after the stored credentials and analytics state have been reset.
        AppUtils.onLogout()
    }
}
