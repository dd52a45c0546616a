package app.chat.model

/**
 * The unread flags of one space; every flag is false until set.
 */
class SpaceNotificationStatus {
    @JvmField var hasUnreadNotification: Boolean = false
    @JvmField var hasUnreadDm: Boolean = false
    @JvmField var hasUnreadLike: Boolean = false
}
