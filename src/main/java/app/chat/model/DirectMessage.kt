package app.chat.model

/**
 * topicId is nullable; the conversation may have no topic yet, unlike unreadCount, which always
 * holds a number.
 */
data class DirectMessage(
    val id: Int,
    val topicId: Long?,
    val name: String,
    val fullName: String,
    val imageUrl: String,
    val online: Boolean,
    val unreadCount: Long,
    val userStatus: UserStatus?
)
