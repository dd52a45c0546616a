package app.chat.model

/**
 * Same fields as UserStatus minus accountId; the owner is implied rather than stored.
 */
data class MyUserStatus(
    val id: Int,
    val spaceKey: String,
    val emoji: String,
    val message: String?,
    val clearAt: Long?,
    val isNotificationDisabled: Boolean,
    val createdAt: Long,
    val updatedAt: Long
)
