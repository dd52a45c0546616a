/*
 * Reads key, name and image URL from JSON; any missing key throws.
 */
package app.model

import org.json.JSONObject

class SpaceDetail(json: JSONObject) {
    val key: String = json.getString("key")
    val name: String = json.getString("name")
    val imageUrl: String = json.getString("imageUrl")
}
