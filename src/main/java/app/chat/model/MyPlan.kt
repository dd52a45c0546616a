package app.chat.model

/**
 * endDate is a plain Long; its unit and epoch are not fixed by this type.
 */
data class MyPlan(
    val planKey: String,
    val isTrial: Boolean,
    val endDate: Long,
    val enabled: Boolean
)
