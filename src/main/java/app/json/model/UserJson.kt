/*
 * Wraps a user JSONObject, building the nested wrappers only on first access.
 */
package app.json.model

import org.json.JSONObject

class UserJson(
  val jsonObject: JSONObject
) {
  val account: AccountJson by lazy { AccountJson(jsonObject.getJSONObject("account")) }
  val userStatus: UserStatusJson? by lazy {
    if (jsonObject.isNull("userStatus")) {
      null
    } else {
      UserStatusJson(jsonObject.getJSONObject("userStatus"))
    }
  }
  /**
   * Unlike the lazy members, this is read eagerly, so a missing key makes the constructor throw.
   */
  val online: Boolean = jsonObject.getBoolean("online")
}
