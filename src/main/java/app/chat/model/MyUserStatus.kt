/*
 * Immutable record of an emoji with a nullable message and nullable clearAt, a notification flag,
 * and createdAt and updatedAt stored as Long values.
 */
package app.chat.model

data class MyUserStatus(
    @JvmField val id: Int,
    @JvmField val spaceKey: String,
    @JvmField val emoji: String,
    @JvmField val message: String?,
    @JvmField val clearAt: Long?,
    @JvmField val notificationDisabled: Boolean,
    @JvmField val createdAt: Long,
    @JvmField val updatedAt: Long
)
