/*
 * Models when a user status is cleared: at the end of today, after an hours-and-minutes interval,
 * at a custom epoch-millisecond time, or never.
 */
package app.userstatus

sealed class ClearTime {

    object Today : ClearTime() {
        override fun toString(): String = "Today"
    }

    data class TimeInterval(val hours: Int, val minutes: Int) : ClearTime()

    data class Custom(val dateTime: Long) : ClearTime()

    /**
     * The user status is never cleared automatically.
     */
    object Never : ClearTime() {
        override fun toString(): String = "Never"
    }
}
