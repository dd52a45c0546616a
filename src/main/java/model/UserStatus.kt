package model

import app.userstatus.ClearTime

/**
 * The user status as the setting screen edits it: clearAt is when it clears (ClearTime.Never for
 * never), unlike the stored app.chat.model.UserStatus, whose clearAt is epoch milliseconds.
 */
data class UserStatus(
    val emoji: String,
    val message: String?,
    val clearAt: ClearTime,
    val notificationDisabled: Boolean
)
