/*
 * Immutable user entry that adds a display label and a bot flag.
 */
package app.chat.model

data class MentionUser(
    @JvmField val id: Int,
    @JvmField val name: String,
    @JvmField val fullName: String,
    @JvmField val displayLabel: String,
    @JvmField val isBot: Boolean
)
