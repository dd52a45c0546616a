package app.chat.model

/**
 * endAt is a plain Long; its unit and epoch are not fixed by this type.
 */
data class MyPlan(
    @JvmField val planKey: String,
    @JvmField val trial: Boolean,
    @JvmField val endAt: Long,
    @JvmField val enabled: Boolean
) {
    /** A plan other than the free one that is not on trial. */
    @JvmField val paid: Boolean = planKey != "velvitor.free" && !trial
}
