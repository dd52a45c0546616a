/*
 * A preset status offered to the user: emoji, message, clear time and a notification flag.
 * Equality stays the data-class default over all four fields.
 */
package app.userstatus

data class UserStatusSuggestion(
  val emoji: String,
  val message: String,
  val clearAt: ClearTime,
  val isNotificationDisabled: Boolean
) {
  // toString and hashCode list isNotificationDisabled before clearAt
  override fun hashCode(): Int {
    // Combines the same four fields with factor 31, so equal suggestions still get equal hash
    // codes.
    var result = emoji.hashCode()
    result = result * 31 + message.hashCode()
    result = result * 31 + if (isNotificationDisabled) 1 else 0
    return result * 31 + clearAt.hashCode()
  }

  override fun toString(): String {
    return "UserStatusSuggestion(emoji=$emoji, message=$message, isNotificationDisabled=$isNotificationDisabled, clearAt=$clearAt)"
  }
}
