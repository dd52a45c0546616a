/*
 * Wraps a user-status JSONObject with lazily read fields; as a data class, its equality and
 * hashing use only jsonObject.
 */
package app.json.model

import app.main.AppUtils
import org.json.JSONObject

data class UserStatusJson(
    val jsonObject: JSONObject,
) {
    val id: Int by lazy { jsonObject.getInt("id") }
    /**
     * This is the Lazy itself rather than a delegate, so callers must read accountId.value.
     */
    val accountId: Lazy<Int> = lazy { jsonObject.getInt("accountId") }
    val spaceId: Int by lazy { jsonObject.getInt("spaceId") }
    val emoji: String by lazy { jsonObject.getString("emoji") }
    /**
     * isNull is true for an absent key or an explicit null, giving null either way.
     */
    val message: String? by lazy { if (jsonObject.isNull("message")) null else jsonObject.getString("message") }
    val clearAt: Long? by
        lazy { if (jsonObject.isNull("clearAt")) null else AppUtils.parseDate(jsonObject.getString("clearAt")) }
    val createdAt: Long by lazy { AppUtils.parseDate(jsonObject.getString("createdAt")) }
    val updatedAt: Long by lazy { AppUtils.parseDate(jsonObject.getString("updatedAt")) }
    val isNotificationDisabled: Boolean by lazy { jsonObject.getBoolean("isNotificationDisabled") }
}
