/*
 * Immutable record of one user's names, image URL, online flag, email and nullable status, each
 * exposed to Java as a plain field.
 */
package app.chat.model

data class AccountStatusProfile(
    @JvmField val userId: Int,
    @JvmField val name: String,
    @JvmField val fullName: String,
    @JvmField val imageUrl: String,
    @JvmField val online: Boolean,
    @JvmField val email: String,
    @JvmField val userStatus: UserStatus?
)
