package app.chat.model

/**
 * Equality and hashing cover every field, userStatus included, so a changed status makes a
 * different value.
 */
data class AccountStatusProfile(
    val id: Int,
    val name: String,
    val fullName: String,
    val imageUrl: String,
    val online: Boolean,
    val email: String,
    val userStatus: UserStatus?
)
