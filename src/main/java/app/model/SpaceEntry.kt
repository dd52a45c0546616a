package app.model

import app.json.model.UserStatusJson
import org.json.JSONObject

/**
 * One element of "statuses" in the notification status response: the space with my role and
 * plan, the read state of likes, the unread counters and my own status there.
 */
class SpaceEntry(private val json: JSONObject) {

    /**
     * All three counters are required, so getInt throws if one is missing.
     */
    class UnreadCounts(json: JSONObject) {
        val unreadMyTopic: Int = json.getInt("unreadMyTopic")
        val unreadOther: Int = json.getInt("unreadOther")
        val unreadDm: Int = json.getInt("unreadDm")
    }

    class NotificationCount(json: JSONObject) {
        val count: Int = json.getInt("count")
    }

    /**
     * Each part is parsed on first access and then cached. A missing object throws JSONException
     * at that access, not when the entry is built.
     */
    val space: Lazy<SpaceInfo> = lazy {
        SpaceInfo(json.getJSONObject("space"))
    }
    val receive: Lazy<ReceiveStatus> = lazy {
        ReceiveStatus(json.getJSONObject("receive"))
    }
    val counts: Lazy<UnreadCounts> = lazy {
        UnreadCounts(json.getJSONObject("counts"))
    }
    val notificationCount: Lazy<NotificationCount> = lazy {
        NotificationCount(json.getJSONObject("notificationCount"))
    }
    /**
     * A missing key or an explicit JSON null means I have no status in this space.
     */
    val userStatus: Lazy<UserStatusJson?> = lazy {
        if (json.isNull("userStatus")) null else UserStatusJson(json.getJSONObject("userStatus"))
    }
}
