/*
 * Registers the device token with the API once, logging and swallowing any exception instead of
 * rethrowing it.
 */
package fcm

import app.main.AppUtils

class RegisterDeviceJob(private val deviceToken: String) {
    fun execute() {
        try {
            app.api.VelvitorApi.registerDevice(deviceToken)
        } catch (e: Exception) {
            AppUtils.logError("FCMManager error", e)
        }
    }
}
