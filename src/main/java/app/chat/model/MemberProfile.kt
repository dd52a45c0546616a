/*
 * Immutable member record with the same shape as the account profile, except that email may be
 * null, as may the status.
 */
package app.chat.model

data class MemberProfile(
    @JvmField val id: Int,
    @JvmField val name: String,
    @JvmField val fullName: String,
    @JvmField val imageUrl: String,
    @JvmField val online: Boolean,
    @JvmField val email: String?,
    @JvmField val userStatus: UserStatus?
)
