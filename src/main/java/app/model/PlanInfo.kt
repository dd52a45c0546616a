/*
 * Reads plan data from JSON: scalars eagerly, so a missing one throws in the constructor, and the
 * plan detail and trial lazily.
 */
package app.model

import org.json.JSONObject

class PlanInfo(private val json: JSONObject) {

    class TrialInfo(json: JSONObject) {
        val endDate: String = json.getString("endDate")
        val daysLeft: Int = json.getInt("daysLeft")
    }

    val plan: Lazy<PlanDetail> = lazy {
        PlanDetail(json.getJSONObject("plan"))
    }
    val endDate: String = json.getString("endDate")
    val enabled: Boolean = json.getBoolean("enabled")
    val numberOfUsers: Int = json.getInt("numberOfUsers")
    private val numberOfAllowedAddresses: Int = json.getInt("numberOfAllowedAddresses")
    private val totalAttachmentSize: Long = json.getLong("totalAttachmentSize")
    val trial: Lazy<TrialInfo?>  = lazy {
        // optJSONObject gives null when trial is absent or not an object, so trial becomes null
        // instead of throwing.
        json.optJSONObject("trial")?.let(::TrialInfo)
    }

}
