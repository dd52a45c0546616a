package app.model

import org.json.JSONObject

class NotificationSettings(val json: JSONObject) {

    /**
     * Serialized once at construction, so later changes to json are not reflected here.
     */
    val jsonString: String = json.toString()

    class ScheduledSettings(json: JSONObject) {
        val enabled: Boolean = json.getBoolean("enabled")
        val start: String = json.getString("start")
        val end: String = json.getString("end")
    }

    class DoNotDisturbSettings(private val json: JSONObject) {
        val scheduled: Lazy<ScheduledSettings> = lazy {
            ScheduledSettings(json.getJSONObject("scheduled"))
        }
    }

    /**
     * Nested objects are parsed lazily, so a missing key throws only on first access.
     */
    val doNotDisturb: Lazy<DoNotDisturbSettings> = lazy {
        DoNotDisturbSettings(json.getJSONObject("doNotDisturb"))
    }

}
