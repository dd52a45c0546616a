package app.chat.model

/**
 * Equality covers displayLabel and isBot too; users differing only there compare unequal.
 */
data class MentionUser(
    val id: Int,
    val name: String,
    val fullName: String,
    val displayLabel: String,
    val isBot: Boolean
)
