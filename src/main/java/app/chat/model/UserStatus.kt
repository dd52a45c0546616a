/*
 * Immutable status record with the same fields as the own-status record plus accountId; message
 * and clearAt may be null, and data-class equality compares every field.
 */
package app.chat.model

data class UserStatus(
    @JvmField val id: Int,
    @JvmField val accountId: Int,
    @JvmField val spaceKey: String,
    @JvmField val emoji: String,
    @JvmField val message: String?,
    @JvmField val clearAt: Long?,
    @JvmField val isNotificationDisabled: Boolean,
    @JvmField val createdAt: Long,
    @JvmField val updatedAt: Long
)
