package app.chat.model

/**
 * A null message or clearAt means absent; clearAt null means no set clearing time.
 */
data class UserStatus(
    val id: Int,
    val accountId: Int,
    val spaceKey: String,
    val emoji: String,
    val message: String?,
    val clearAt: Long?,
    val isNotificationDisabled: Boolean,
    val createdAt: Long,
    val updatedAt: Long
)
