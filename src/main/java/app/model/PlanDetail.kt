package app.model

import org.json.JSONObject

/**
 * The plan of a space: its display name, key (e.g. "velvitor.free") and user limit.
 */
class PlanDetail(json: JSONObject) {
    val planName: String = json.getString("planName")
    val planKey: String = json.getString("planKey")
    /**
     * Required: getInt throws JSONException when userLimit is missing or not a number; there is no
     * default.
     */
    val userLimit: Int = json.getInt("userLimit")
}
