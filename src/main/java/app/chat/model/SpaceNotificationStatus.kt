package app.chat.model

/**
 * The unread flags of one space; every flag is false until set.
 */
class SpaceNotificationStatus {
    @JvmField var hasUnreadTopic: Boolean = false
    @JvmField var hasUnreadNotification: Boolean = false
    @JvmField var hasUnreadDm: Boolean = false
    @JvmField var hasUnreadLike: Boolean = false
}
