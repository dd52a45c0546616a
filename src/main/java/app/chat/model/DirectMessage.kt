/*
 * Immutable direct-message entry that pairs a user's name, image and online fields with a nullable
 * topic id, an unread count and a nullable status.
 */
package app.chat.model

data class DirectMessage(
    @JvmField val id: Int,
    @JvmField val topicId: Long?,
    @JvmField val name: String,
    @JvmField val fullName: String,
    @JvmField val imageUrl: String,
    @JvmField val online: Boolean,
    @JvmField val unreadCount: Long,
    @JvmField val userStatus: UserStatus?
)
