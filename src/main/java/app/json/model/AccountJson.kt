/*
 * Wraps an account JSONObject and reads each field lazily on first access, so a missing or
 * mistyped key throws JSONException only then; timestamps go through AppUtils.parseDate into Long.
 */
package app.json.model

import app.main.AppUtils
import org.json.JSONObject

class AccountJson(
  val json: JSONObject
) {
  val id: Int by lazy { json.getInt("id") }
  val name: String by lazy { json.getString("name") }
  val fullName: String by lazy { json.getString("fullName") }
  val suggestion: String by lazy { json.getString("suggestion") }
  val imageUrl: String by lazy { json.getString("imageUrl") }
  val isBot: Boolean by lazy { json.getBoolean("isBot") }
  val createdAt: Long by lazy { AppUtils.parseDate(json.getString("createdAt")) }
  val updatedAt: Long by lazy { AppUtils.parseDate(json.getString("updatedAt")) }
}
