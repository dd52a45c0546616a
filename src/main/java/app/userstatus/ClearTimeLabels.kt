/*
 * Turns ClearTime values into localized spinner labels and supplies the fixed, ordered list of
 * choices the spinner offers.
 */
package app.userstatus

import android.content.Context
import velvitor.android.R

internal fun label(context: Context, clearAt: ClearTime): String {
    return when (clearAt) {
        is ClearTime.Never -> {
            context.getString(R.string.user_status_never)
        }
        is ClearTime.Today -> {
            context.getString(R.string.user_status_today)
        }
        is ClearTime.Custom -> {
            context.getString(R.string.user_status_custom)
        }
        is ClearTime.TimeInterval -> {
            val m = clearAt.minutes
            val h = clearAt.hours

            // For example, (0,30) gives the minutes string with 30, (1,0) gives the one-hour
            // string, (4,0) gives the hours string with 4, and (0,0) gives the Never label.
            when {
                h == 0 && m == 0 -> {
                    context.getString(R.string.user_status_never)
                }
                h == 0 -> {
                    context.getString(R.string.user_status_minutes, m)
                }
                m == 0 -> {
                    // A single hour has its own string instead of the plural hours one.
                    if (h == 1) {
                        context.getString(R.string.user_status_1_hour)
                    } else {
                        context.getString(R.string.user_status_hours, h)
                    }
                }
                else -> {
                    context.getString(R.string.user_status_hours, h)
                }
            }
        }
    }
}

/**
 * The order here is the order the spinner shows; toUserStatus rebuilds the Custom entry from the
 * date and time chosen in the form.
 */
fun clearTimeOptions(): List<ClearTime> {
    return listOf(
        ClearTime.Today,
        ClearTime.TimeInterval(hours = 0, minutes = 30),
        ClearTime.TimeInterval(hours = 1, minutes = 0),
        ClearTime.TimeInterval(hours = 2, minutes = 0),
        ClearTime.TimeInterval(hours = 4, minutes = 0),
        ClearTime.TimeInterval(hours = 8, minutes = 0),
        ClearTime.Custom(0L),
        ClearTime.Never
    )
}
