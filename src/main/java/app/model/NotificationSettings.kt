/*
 * Wraps a notification-settings JSON object. Its text form is taken at construction, while the
 * nested doNotDisturb and scheduled objects are parsed only on first access, so a missing key
 * throws there.
 */
package app.model

import org.json.JSONObject

class NotificationSettings(val json: JSONObject) {

    val jsonString: String = json.toString()

    class Scheduled(json: JSONObject) {
        @JvmField val enabled: Boolean = json.getBoolean("enabled")
        @JvmField val start: String = json.getString("start")
        @JvmField val end: String = json.getString("end")
    }

    class DoNotDisturb(private val json: JSONObject) {
        @JvmField val scheduled: Lazy<Scheduled> = lazy {
            Scheduled(json.getJSONObject("scheduled"))
        }
    }

    @JvmField val doNotDisturb: Lazy<DoNotDisturb> = lazy {
        DoNotDisturb(json.getJSONObject("doNotDisturb"))
    }

}
