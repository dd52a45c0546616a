/*
 * Lazily parses the receive object. Its readLikeId is null whenever isNull reports the key as
 * absent or JSON null, and a Long otherwise.
 */
package app.model

import org.json.JSONObject

class ReceiveStatus(private val json: JSONObject) {

    class ReadStatus(json: JSONObject) {
        val hasUnread: Boolean = json.getBoolean("hasUnread")
        val readLikeId: Long? = if (json.isNull("readLikeId")) null else json.getLong("readLikeId")
    }

    val receive: Lazy<ReadStatus> = lazy {
        ReadStatus(json.getJSONObject("receive"))
    }
}
