package app.chat.model

/**
 * Unlike AccountStatusProfile, email here is nullable, so callers must handle a missing address.
 */
data class MemberProfile(
    val id: Int,
    val name: String,
    val fullName: String,
    val imageUrl: String,
    val online: Boolean,
    val email: String?,
    val userStatus: UserStatus?
)
