/*
 * myRole is read eagerly, while the space and myPlan objects are parsed lazily on first access.
 */
package app.model

import org.json.JSONObject

class SpaceInfo(private val json: JSONObject) {
    val space: Lazy<SpaceDetail> = lazy {
        SpaceDetail(json.getJSONObject("space"))
    }
    val myRole: String = json.getString("myRole")
    val myPlan: Lazy<PlanInfo> = lazy {
        PlanInfo(json.getJSONObject("myPlan"))
    }
}
