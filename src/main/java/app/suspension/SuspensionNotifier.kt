/*
 * Supports the notices about the service ending. Each instance carries the fixed end date, the
 * renewal cutoff date and today's date, captured at construction. SuspensionHelper offers static
 * checks: whether today is past the renewal cutoff, and whether the 30-day or 90-day notice has
 * been recorded for a space in default shared preferences. It also shows a non-cancelable dialog
 * whose message depends on the plan. The companion flag is mutable process-wide state that the
 * code here reads nowhere and never sets.
 */
package app.suspension

import android.content.Context
import androidx.preference.PreferenceManager
import app.chat.model.MyPlan
import app.topics.ui.DialogClickListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import velvitor.android.R
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * サービス停止に関連するお知らせ表示をチェックするクラス。
 */
class SuspensionNotifier(@JvmField val context: Context) {
    @JvmField val freePlanEndDate: LocalDate = SERVICE_END_DATE
    @JvmField val noticeStartDate: LocalDate = RENEWAL_CUTOFF_DATE
    /**
     * Captured once, so an instance kept past midnight still reports the earlier day.
     */
    @JvmField val today: LocalDate = LocalDate.now()

    companion object {
        private val SERVICE_END_DATE = LocalDate.of(2025, 12, 1)
        private val RENEWAL_CUTOFF_DATE = LocalDate.of(2024, 12, 1)

        @JvmField var suspensionDialogShown = false
    }

    /**
     * 更新（契約）受付停止及び停止日を過ぎているかチェックします。
     */
    object SuspensionHelper {

        /**
         * 更新停止日が過ぎているかチェックします。
         * @return 停止日を過ぎた場合 true、未到達の場合 false。
         */
        @JvmStatic fun isRenewalCutoffPassed(): Boolean {
            // The comparison is strict, so on the cutoff day itself this returns false.
            val today = LocalDate.now()
            return today > RENEWAL_CUTOFF_DATE
        }

        @JvmStatic fun showSuspensionDialog(context: Context, plan: MyPlan) {
            // The free plan gets a fixed message; other plans show their endAt, read as epoch
            // milliseconds and converted to a date in the device's time zone.
            val message: String = if (plan.planKey == "velvitor.free") {
                context.getString(R.string.suspension_dialog_message_free)
            } else {
                val userLanguage = context.resources.configuration.locales[0].language
                val endDateOffset = Instant.ofEpochMilli(plan.endAt)
                val endDateZoned = ZonedDateTime.ofInstant(endDateOffset, ZoneId.systemDefault())
                val endDate = endDateZoned.toLocalDateTime()
                // A Japanese locale gets a numeric year-month-day pattern; all other locales get a
                // pattern with the full month name.
                val simpleDateFormat = if (userLanguage == "ja") {
                    DateTimeFormatter.ofPattern("yyyy\u5e74MM\u6708dd\u65e5")
                } else {
                    DateTimeFormatter.ofPattern("MMMM, d yyyy")
                }
                val endDateStr = simpleDateFormat.format(endDate.toLocalDate())
                // The same date string fills both format arguments of the paid-plan message.
                context.getString(R.string.suspension_dialog_message_paid, endDateStr, endDateStr)
            }

            // Being non-cancelable with a null positive listener, the dialog closes only through
            // its buttons.
            val dialog = MaterialAlertDialogBuilder(context, 0)
                .setTitle(R.string.suspension_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.suspension_dialog_confirm, null)
                .setCancelable(false)
            // The export-guide button and its hard-coded label are added only when the first
            // configured locale is Japanese.
            if (context.resources.configuration.locales[0].language == "ja") {
                dialog.setNeutralButton("エクスポート方法を確認する", DialogClickListener(2, context))
            }
            dialog.show()
        }

        @JvmStatic fun isThirtyDayNoticeShown(context: Context, spaceKey: String): Boolean {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Keys are kept separately for each space and read false until something stores true;
            // nothing in this class writes them.
            return pref.getBoolean("NOTIFY_SUSPENSION_30_DAYS_SHOWN-${spaceKey}", false)
        }

        @JvmStatic fun isNinetyDayNoticeShown(context: Context, spaceKey: String): Boolean {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            return pref.getBoolean("NOTIFY_SUSPENSION_90_DAYS_SHOWN-${spaceKey}", false)
        }
    }
}
