package stats

/**
 * What the local database knows of one post: its message length and whether it has replies,
 * attachments or talks.
 */
data class PostStats(
    val messageLength: Int,
    val hasReply: Boolean,
    val hasAttachments: Boolean,
    val hasTalks: Boolean
)
