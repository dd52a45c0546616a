/*
 * Wraps a status JSON object. The statuses array and the notificationSettings object are each
 * parsed once, on first access, and a missing key throws JSONException at that point.
 */
package app.model

import org.json.JSONObject

class NotificationStatus(private val json: JSONObject) {
    val statuses: Lazy<List<SpaceEntry>> = lazy {
        val jsonArray = json.getJSONArray("statuses")
        val list = ArrayList<SpaceEntry>()
        for (i in 0 until jsonArray.length()) {
            list.add(SpaceEntry(jsonArray.getJSONObject(i)))
        }
        list
    }
    val notificationSettings: Lazy<NotificationSettings> = lazy {
        NotificationSettings(json.getJSONObject("notificationSettings"))
    }
}
